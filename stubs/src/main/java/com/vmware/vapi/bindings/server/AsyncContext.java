/* Stand-in for the vAPI runtime (in-process, no network): where a provider sets the result or the error of a call. */
package com.vmware.vapi.bindings.server;

public interface AsyncContext<T> {

    void setResult(T result);

    void setError(RuntimeException error);

    InvocationContext getInvocationContext();
}
