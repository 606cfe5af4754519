/*
 * Serves the change-log operations by adapting an asynchronous ChangeLogProvider to the vAPI
 * dispatch skeleton under the interface name com.vmware.cdc.change_log. Each registered method
 * object unpacks its input struct using the shapes in ChangeLogDefinitions. It then passes the
 * provider an AsyncContextImpl that wraps the request's AsyncHandle. The provider answers by
 * setting a result or error on that context, so doInvoke returns without producing one itself.
 */
package com.vmware.cdc.transport.vapi;

public class ChangeLogApiInterface extends com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {

    private class GetChangesApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        public GetChangesApiMethod() {
            // Declares invalidArgument as the only error type get_changes reports; the
            // TypeReference defers reading that definition until resolve is called.
            super(ChangeLogApiInterface.this.getIdentifier() , "get_changes" , ChangeLogDefinitions.__getChangesInput , ChangeLogDefinitions.__getChangesOutput , ChangeLogApiInterface.this.getTypeConverter() , java.util.Arrays.asList(new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                
                @Override
                public com.vmware.vapi.bindings.type.StructType resolve() {
                    return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                }
            }) , com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext, com.vmware.vapi.data.StructValue inStruct, com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(
                inStruct , ChangeLogDefinitions.__getChangesInput , ChangeLogApiInterface.this.getTypeConverter());
            // The key must match the field in __getChangesInput, which is typed as a string, so
            // the cast holds.
            String sequenceToken = (String) extr.valueForField("sequence_token");
            // The context carries the output type, so the value the provider sets later can be
            // converted and delivered through asyncHandle.
            ChangeLogApiInterface.this.impl.getChanges(sequenceToken , (com.vmware.vapi.bindings.server.AsyncContext) new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                ChangeLogApiInterface.this.getTypeConverter() , ChangeLogDefinitions.__getChangesOutput , invocationContext , asyncHandle , this));
        }
    }

    private class GetCurrentSequenceApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        public GetCurrentSequenceApiMethod() {
            // Passes null for the error list, so no error types are declared, and doInvoke
            // extracts nothing because the input struct has no fields.
            super(ChangeLogApiInterface.this.getIdentifier() , "get_current_sequence" , ChangeLogDefinitions.__getCurrentSequenceInput , ChangeLogDefinitions.__getCurrentSequenceOutput , ChangeLogApiInterface.this.getTypeConverter() , null , com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext, com.vmware.vapi.data.StructValue inStruct, com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            ChangeLogApiInterface.this.impl.getCurrentSequence((com.vmware.vapi.bindings.server.AsyncContext) new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                ChangeLogApiInterface.this.getTypeConverter() , ChangeLogDefinitions.__getCurrentSequenceOutput , invocationContext , asyncHandle , this));
        }
    }

    private com.vmware.cdc.transport.vapi.ChangeLogProvider impl;

    public ChangeLogApiInterface() {
        // The Class cast selects the class-taking overload; a bare null would be ambiguous between
        // the one-argument constructors.
        this((Class<? extends com.vmware.cdc.transport.vapi.ChangeLogProvider>) null);
    }

    public ChangeLogApiInterface(Class<? extends com.vmware.cdc.transport.vapi.ChangeLogProvider> implClass) {
        this((com.vmware.cdc.transport.vapi.ChangeLogProvider) createImplInstance(implClass , "com.vmware.cdc.transport.vapi.impl.ChangeLogImpl" , com.vmware.cdc.transport.vapi.ChangeLogProvider.class));
    }

    public ChangeLogApiInterface(com.vmware.cdc.transport.vapi.ChangeLogProvider impl) {
        super("com.vmware.cdc.change_log");
        // Rejects a null provider before registration, so both method objects can call impl
        // without checking it.
        org.apache.commons.lang.Validate.notNull(impl);
        this.impl = impl;
        registerMethod(new GetChangesApiMethod());
        registerMethod(new GetCurrentSequenceApiMethod());
    }
}
