package com.vmware.cdc.transport.vapi;

/**
 * Callback-style server contract. An implementation must eventually set exactly one result or
 * exception on asyncContext, or the call never completes for the client.
 */
public interface ChangeLogProvider extends com.vmware.vapi.bindings.Service {


    /**
     * Get the changes that have occured since the specified sequence token.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @param asyncContext The asynchronous context that implementation should
     *         use to set either the return value or the exception of this
     *         operation.
     */
    public void getChanges(String sequenceToken, com.vmware.vapi.bindings.server.AsyncContext<com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList> asyncContext);


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     *
     * @param asyncContext The asynchronous context that implementation should
     *         use to set either the return value or the exception of this
     *         operation.
     */
    public void getCurrentSequence(com.vmware.vapi.bindings.server.AsyncContext<String> asyncContext);


}
