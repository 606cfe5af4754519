package com.vmware.cdc.client.vcenter;

/**
 * Receives the outcome of an asynchronous call; for each call, expect exactly one of the three
 * methods to fire.
 */
public interface AsyncCallback<T> {


    /**
     * Called when the asynchronous call successfully returns.
     *
     * @param result The result of the asynchronous execution.
     */
    void onResult(T result);

    /**
     * Called when an exception occurred during the asynchronous call.
     *
     * @param e The thrown exception.
     */
    void onException(Exception e);

    /**
     * Called when the asynchronous call was cancelled.
     */
    void onCancelled();
}
