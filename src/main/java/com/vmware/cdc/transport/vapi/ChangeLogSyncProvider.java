package com.vmware.cdc.transport.vapi;

/**
 * Blocking server contract. Return the value directly, and throw a RuntimeException to have it
 * reported to the client as an error result.
 */
public interface ChangeLogSyncProvider extends com.vmware.vapi.bindings.Service,
        com.vmware.cdc.transport.vapi.ChangeLogTypes {


    /**
     * Get the changes that have occured since the specified sequence token.
     *
     * @param sequenceToken The opaque sequence token as was returned by the
     *         previous call.
     * @return The list of changes.
     */
    public com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList getChanges(String sequenceToken, com.vmware.vapi.bindings.server.InvocationContext ctx);


    /**
     * Get the current sequence token. This call is used to
     * get a sequence token without retrieving any of the associated changes.
     *
     * @return The current sequence token.
     */
    public String getCurrentSequence(com.vmware.vapi.bindings.server.InvocationContext ctx);


}
