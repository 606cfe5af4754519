package com.vmware.cdc.transport.vapi;

/**
 * Client view of the "com.vmware.cdc.change_log" interface. Each operation comes in four forms:
 * blocking or callback-based, each with or without an InvocationConfig. ChangeLogStub fills in a
 * null config for the shorter forms. A caller normally gets a starting token from
 * getCurrentSequence, then passes the sequence from each returned ChangeList into the next
 * getChanges call. Only the token from the latest call is passed on, so each poll starts where the
 * previous one ended. The token must be treated as opaque and never built or altered by the
 * client. The stub declares invalidArgument as the only typed error for getChanges, and
 * getCurrentSequence declares none.
 */
public interface ChangeLog extends com.vmware.vapi.bindings.Service,
        com.vmware.cdc.transport.vapi.ChangeLogTypes {


    /**
     * Get the changes that have occured since the specified sequence token.
     * <p>
     * The operation is performed synchronously, meaning that the caller will be
     * blocked until the result of the operation is available or an error
     * occurs. For asynchronous invocation use
     * {@link ChangeLog#getChanges(String, com.vmware.vapi.bindings.client.AsyncCallback)}.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @return The list of changes.
     */
    public com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList getChanges(String sequenceToken);


    /**
     * Get the changes that have occured since the specified sequence token.
     * <p>
     * The operation is performed synchronously, meaning that the caller will be
     * blocked until the result of the operation is available or an error
     * occurs. For asynchronous invocation use
     * {@link ChangeLog#getChanges(String, com.vmware.vapi.bindings.client.AsyncCallback, com.vmware.vapi.bindings.client.InvocationConfig)}.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @param invocationConfig Invocation configuration indicating timeout and
     *         other parameters that should be used for this invocation
     * @return The list of changes.
     */
    public com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList getChanges(String sequenceToken, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);


    /**
     * Get the changes that have occured since the specified sequence token.
     * <p>
     * The operation is invoked asynchronously.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @param callback The callback to invoke when the operation has either
     *         completed or fail.
     */
    public void getChanges(String sequenceToken, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList> callback);


    /**
     * Get the changes that have occured since the specified sequence token.
     * <p>
     * The operation is invoked asynchronously.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @param callback The callback to invoke when the operation has either
     *         completed or fail.
     * @param invocationConfig Invocation configuration indicating timeout and
     *         other parameters that should be used for this invocation
     */
    public void getChanges(String sequenceToken, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList> callback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     * <p>
     * The operation is performed synchronously, meaning that the caller will be
     * blocked until the result of the operation is available or an error
     * occurs. For asynchronous invocation use
     * {@link ChangeLog#getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback)}.
     *
     * @return The current sequence token.
     */
    public String getCurrentSequence();


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     * <p>
     * The operation is performed synchronously, meaning that the caller will be
     * blocked until the result of the operation is available or an error
     * occurs. For asynchronous invocation use
     * {@link ChangeLog#getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback, com.vmware.vapi.bindings.client.InvocationConfig)}.
     *
     * @param invocationConfig Invocation configuration indicating timeout and
     *         other parameters that should be used for this invocation
     * @return The current sequence token.
     */
    public String getCurrentSequence(com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     * <p>
     * The operation is invoked asynchronously.
     *
     * @param callback The callback to invoke when the operation has either
     *         completed or fail.
     */
    public void getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback<String> callback);


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     * <p>
     * The operation is invoked asynchronously.
     *
     * @param callback The callback to invoke when the operation has either
     *         completed or fail.
     * @param invocationConfig Invocation configuration indicating timeout and
     *         other parameters that should be used for this invocation
     */
    public void getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback<String> callback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);


}
