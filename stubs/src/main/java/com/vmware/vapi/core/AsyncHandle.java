/* Stand-in for the vAPI runtime (in-process, no network): receives the outcome of one invocation. */
package com.vmware.vapi.core;

public interface AsyncHandle<T> {

    void setResult(T result);
}
