/*
 * Serves the same change-log interface as ChangeLogApiInterface, but for a blocking
 * ChangeLogSyncProvider. Each method object's doInvoke calls the provider directly and converts
 * the returned Java value to a vAPI value using the operation's output type. It sets that value on
 * the AsyncHandle before returning. A RuntimeException from the provider or from the conversion
 * becomes an error result instead of escaping doInvoke.
 */
package com.vmware.cdc.transport.vapi;

public class ChangeLogSyncApiInterface extends com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {

    private class GetChangesApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        public GetChangesApiMethod() {
            // Same registration as the asynchronous skeleton: the name get_changes, the shared
            // definitions, and invalidArgument as the declared error.
            super(ChangeLogSyncApiInterface.this.getIdentifier() , "get_changes" , ChangeLogDefinitions.__getChangesInput , ChangeLogDefinitions.__getChangesOutput , ChangeLogSyncApiInterface.this.getTypeConverter() , java.util.Arrays.asList(new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                
                @Override
                public com.vmware.vapi.bindings.type.StructType resolve() {
                    return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                }
            }) , com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext, com.vmware.vapi.data.StructValue inStruct, com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(
                inStruct , ChangeLogDefinitions.__getChangesInput , ChangeLogSyncApiInterface.this.getTypeConverter());
            // Extraction happens outside the try, so a failure while reading the token is not
            // turned into an error result here.
            String sequenceToken = (String) extr.valueForField("sequence_token");
            try {
                // The provider receives the invocation context directly, whereas the asynchronous
                // variant places it inside AsyncContextImpl.
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(ChangeLogSyncApiInterface.this.getTypeConverter().convertToVapi(
                    ChangeLogSyncApiInterface.this.impl.getChanges(sequenceToken , invocationContext), ChangeLogDefinitions.__getChangesOutput)));
            } catch( RuntimeException ex ) {
                // toErrorValue maps the exception to a vAPI error value, so the caller gets an
                // error result.
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    private class GetCurrentSequenceApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        public GetCurrentSequenceApiMethod() {
            // No declared error types and an empty input struct, so doInvoke reads nothing from
            // inStruct.
            super(ChangeLogSyncApiInterface.this.getIdentifier() , "get_current_sequence" , ChangeLogDefinitions.__getCurrentSequenceInput , ChangeLogDefinitions.__getCurrentSequenceOutput , ChangeLogSyncApiInterface.this.getTypeConverter() , null , com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext, com.vmware.vapi.data.StructValue inStruct, com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            try {
                // The returned token is converted against the string output type before being set
                // as the result.
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(ChangeLogSyncApiInterface.this.getTypeConverter().convertToVapi(
                    ChangeLogSyncApiInterface.this.impl.getCurrentSequence( invocationContext), ChangeLogDefinitions.__getCurrentSequenceOutput)));
            } catch( RuntimeException ex ) {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    /**
     * Assigned once by the last constructor and read by both method objects.
     */
    private com.vmware.cdc.transport.vapi.ChangeLogSyncProvider impl;

    public ChangeLogSyncApiInterface() {
        this((Class<? extends com.vmware.cdc.transport.vapi.ChangeLogSyncProvider>) null);
    }

    public ChangeLogSyncApiInterface(Class<? extends com.vmware.cdc.transport.vapi.ChangeLogSyncProvider> implClass) {
        // Uses the same fallback implementation class name as the asynchronous skeleton but passes
        // ChangeLogSyncProvider as the expected type.
        this((com.vmware.cdc.transport.vapi.ChangeLogSyncProvider) createImplInstance(implClass , "com.vmware.cdc.transport.vapi.impl.ChangeLogImpl" , com.vmware.cdc.transport.vapi.ChangeLogSyncProvider.class));
    }

    public ChangeLogSyncApiInterface(com.vmware.cdc.transport.vapi.ChangeLogSyncProvider impl) {
        super("com.vmware.cdc.change_log");
        // A null provider is rejected before any method is registered.
        org.apache.commons.lang.Validate.notNull(impl);
        this.impl = impl;
        registerMethod(new GetChangesApiMethod());
        registerMethod(new GetCurrentSequenceApiMethod());
    }
}
