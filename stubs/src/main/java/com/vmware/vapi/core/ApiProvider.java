/* Stand-in for the vAPI runtime (in-process, no network): the one thing a client stub talks to. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.StructValue;

public interface ApiProvider {

    /**
     * Invokes a method with its input as data; the result, or the error, arrives through the
     * handle, now or later.
     */
    void invoke(MethodIdentifier methodId, StructValue input, AsyncHandle<MethodResult> asyncHandle);
}
