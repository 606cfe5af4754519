package com.vmware.cdc.provider.transport;

import com.vmware.cdc.provider.ChangeLog;
import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.server.InvocationContext;

/**
 * This interface provides a way to retrieve {@link ChangeLog} object in
 * runtime using a current execution context.
 */
public interface ChangeLogResolver {
   /**
    * Called with the context of each incoming call, so one provider can serve a different change
    * log per caller or session.
    */
   public ChangeLog fromInvocationContext(InvocationContext executionContext) throws ApiError;
}
