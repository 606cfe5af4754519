/*
 * Client-side implementation of ChangeLog that turns each Java call into a generic vAPI invocation
 * on a supplied ApiProvider. Every overload without an InvocationConfig forwards to the one that
 * takes it, passing null. The full overloads pack their arguments into a StructValueBuilder shaped
 * by ChangeLogDefinitions. They then call invokeMethod or invokeMethodAsync with the method
 * identifier, the input and output types and the declared errors. The interface and method names
 * used here match those the server skeletons register.
 */
package com.vmware.cdc.transport.vapi;

public class ChangeLogStub extends com.vmware.vapi.internal.bindings.Stub implements ChangeLog {
    public ChangeLogStub(com.vmware.vapi.core.ApiProvider apiProvider, com.vmware.vapi.internal.bindings.TypeConverter typeConverter, com.vmware.vapi.bindings.StubConfigurationBase config) {
        // The interface identifier must equal the name used by ChangeLogApiInterface and
        // ChangeLogSyncApiInterface for calls to reach them.
        super( apiProvider,  typeConverter,  new com.vmware.vapi.core.InterfaceIdentifier("com.vmware.cdc.change_log"),  config );
    }

    public ChangeLogStub(com.vmware.vapi.core.ApiProvider apiProvider,  com.vmware.vapi.bindings.StubConfigurationBase config ) {
        // Passes null as the type converter to the three-argument constructor.
        this( apiProvider, null,  config );
    }

    @Override
    public com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList getChanges(String sequenceToken) {
        // The cast is needed because a bare null would match both the InvocationConfig and the
        // AsyncCallback two-argument overloads.
        return this.getChanges( sequenceToken, (com.vmware.vapi.bindings.client.InvocationConfig) null);
    }

    @Override
    public com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList getChanges(String sequenceToken, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder = new com.vmware.vapi.internal.bindings.StructValueBuilder(
            ChangeLogDefinitions.__getChangesInput
           , converter );
        // The field name must match the one declared in __getChangesInput.
        strBuilder.addStructField("sequence_token",  sequenceToken );
        com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList result = null;
    // Blocks until the call finishes; the returned object is cast to ChangeList because
    // __getChangesOutput resolves to the changeList struct bound to that class.
    result = (com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList)invokeMethod(
        new com.vmware.vapi.core.MethodIdentifier(ifaceId , "get_changes"), strBuilder,
        ChangeLogDefinitions.__getChangesInput  ,
        ChangeLogDefinitions.__getChangesOutput  ,
        java.util.Arrays.asList(new com.vmware.vapi.bindings.type.TypeReference[] { 
                new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                    
                    // Lists invalidArgument as the error the client expects from get_changes,
                    // mirroring the server-side declaration.
                    public com.vmware.vapi.bindings.type.StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                    }
                }
        }),
        invocationConfig);
        return result;
    }

    @Override
    public void getChanges(String sequenceToken, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList> asyncCallback) {
        this.getChanges( sequenceToken,  asyncCallback, (com.vmware.vapi.bindings.client.InvocationConfig) null);
    }

    @Override
    public void getChanges(String sequenceToken, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.cdc.transport.vapi.ChangeLogTypes.ChangeList> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder = new com.vmware.vapi.internal.bindings.StructValueBuilder(
            ChangeLogDefinitions.__getChangesInput
           , converter );
        strBuilder.addStructField("sequence_token",  sequenceToken );
            // Returns right after dispatch; the outcome, a ChangeList or an error, is delivered to
            // asyncCallback.
            invokeMethodAsync(new com.vmware.vapi.core.MethodIdentifier(ifaceId , "get_changes"), strBuilder,
                    ChangeLogDefinitions.__getChangesInput  ,
                    ChangeLogDefinitions.__getChangesOutput  ,
                    java.util.Arrays.asList(new com.vmware.vapi.bindings.type.TypeReference[] { 
                            new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                
                                public com.vmware.vapi.bindings.type.StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                }
                            }
                    }),
                    invocationConfig, asyncCallback);
    }

    @Override
    public String getCurrentSequence() {
        // Without the cast, null would be ambiguous between the InvocationConfig and AsyncCallback
        // one-argument overloads.
        return this.getCurrentSequence((com.vmware.vapi.bindings.client.InvocationConfig) null);
    }

    @Override
    public String getCurrentSequence(com.vmware.vapi.bindings.client.InvocationConfig invocationConfig) {
        // The builder is still created even though the input struct has no fields, because
        // invokeMethod takes it as the argument carrier.
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder = new com.vmware.vapi.internal.bindings.StructValueBuilder(
            ChangeLogDefinitions.__getCurrentSequenceInput
           , converter );
        String result = null;
    // null in the error-type position matches the server, which declares no errors for
    // get_current_sequence; the result is cast to String because the output type is a string.
    result = (String)invokeMethod(
        new com.vmware.vapi.core.MethodIdentifier(ifaceId , "get_current_sequence"), strBuilder,
        ChangeLogDefinitions.__getCurrentSequenceInput  ,
        ChangeLogDefinitions.__getCurrentSequenceOutput  ,
        null,
        invocationConfig);
        return result;
    }

    @Override
    public void getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback<String> asyncCallback) {
        this.getCurrentSequence( asyncCallback, (com.vmware.vapi.bindings.client.InvocationConfig) null);
    }

    @Override
    public void getCurrentSequence(com.vmware.vapi.bindings.client.AsyncCallback<String> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder = new com.vmware.vapi.internal.bindings.StructValueBuilder(
            ChangeLogDefinitions.__getCurrentSequenceInput
           , converter );
            // Non-blocking counterpart of the call above; the token reaches asyncCallback when the
            // call completes.
            invokeMethodAsync(new com.vmware.vapi.core.MethodIdentifier(ifaceId , "get_current_sequence"), strBuilder,
                    ChangeLogDefinitions.__getCurrentSequenceInput  ,
                    ChangeLogDefinitions.__getCurrentSequenceOutput  ,
                    null,
                    invocationConfig, asyncCallback);
    }
}
