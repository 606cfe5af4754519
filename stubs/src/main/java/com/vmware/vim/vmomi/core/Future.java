/* Stand-in for the VMOMI client (in-process): the future a caller hands to an asynchronous method, completed by the server side. */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

    void set();

    void set(T value);

    void setException(Exception e);
}
