/* Stand-in for the vAPI runtime (in-process, no network): base of a generated server method; failures become error results. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;

import java.util.Collections;
import java.util.List;

public abstract class ApiMethodSkeleton {

    private final String _name;
    private final TypeConverter _converter;

    /**
     * The interface, the input and output types, the declared errors and the task support are
     * accepted as generated code passes them; the generated doInvoke uses the types itself.
     */
    public ApiMethodSkeleton(InterfaceIdentifier iface, String name, StructType inputType, Type outputType,
            TypeConverter converter, List<? extends Type> errorTypes, MethodDefinition.TaskSupport taskSupport) {
        _name = name;
        _converter = converter;
    }

    public String getName() {
        return _name;
    }

    public abstract void doInvoke(InvocationContext invocationContext, StructValue inStruct,
            AsyncHandle<MethodResult> asyncHandle);

    /**
     * Runs the method with a fresh invocation context.
     */
    void invoke(StructValue inStruct, AsyncHandle<MethodResult> asyncHandle) {
        try {
            doInvoke(new InvocationContext(), inStruct, asyncHandle);
        } catch (RuntimeException ex) {
            asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
        }
    }

    /**
     * An ApiError keeps its kind and messages; anything else becomes an InternalServerError.
     */
    public StructValue toErrorValue(RuntimeException ex) {
        return toErrorValue(_converter, ex);
    }

    static StructValue toErrorValue(TypeConverter converter, RuntimeException ex) {
        ApiError error = ex instanceof ApiError ? (ApiError) ex
                : new InternalServerError(Collections.singletonList(new LocalizableMessage(
                        "vapi.error.internal", String.valueOf(ex), Collections.<String>emptyList())), null);
        return (StructValue) converter.convertToVapi(error, error._getType());
    }
}
