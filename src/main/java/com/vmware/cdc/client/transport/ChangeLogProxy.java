package com.vmware.cdc.client.transport;

import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.internal.client.transport.vapi.VapiChangeLogProxy;
import com.vmware.cdc.internal.client.transport.vmomi.VmomiChangeLogProxy;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.lang.Validate;

/**
 * Factory which produces client-specific {@link ChangeLog} instances.
 */
public final class ChangeLogProxy {

    /**
     * Creates a VMODL2 (VAPI) proxy based on the specified provider. 
     * 
     * @param vapiProvider a non-null provider
     * @return a non-null instance 
     */
    public static ChangeLog forVapiProvider(final ApiProvider vapiProvider) {
        // Validation happens here, before construction, because the proxy constructor only asserts
        // the provider and assertions may be disabled at runtime.
        Validate.notNull(vapiProvider);
        return new VapiChangeLogProxy(vapiProvider);
    }

    /**
     * Creates a VMODL1 (VMOMI) proxy based on the specified context and client. 
     * 
     * @param vmodlContext a non-null context
     * @param vlsiClient a non-null client
     * @return a non-null instance
     */
    public static ChangeLog forVmomiProvider(final VmodlContext vmodlContext, final Client vlsiClient) {
        // Both arguments are checked with a name so a failure message identifies which one was
        // null; the proxy itself receives them unchecked.
        Validate.notNull(vmodlContext, "vmodlContext");
        Validate.notNull(vlsiClient, "vlsiClient");
        return new VmomiChangeLogProxy(vmodlContext, vlsiClient);
    }
}
