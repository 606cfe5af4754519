/* Stand-in for the vAPI runtime (in-process, no network): completion of an asynchronous client call. */
package com.vmware.vapi.bindings.client;

public interface AsyncCallback<T> {

    void onResult(T result);

    void onError(RuntimeException error);
}
