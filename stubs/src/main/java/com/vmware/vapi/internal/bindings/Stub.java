/*
 * Stand-in for the vAPI runtime (in-process, no network): base of generated client stubs. A call goes to the provider as data; its result comes
 * back through the output type, and an error result is thrown as its own kind of ApiError.
 */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.errors.StructDefinitions;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class Stub {

    protected final TypeConverter converter;
    protected final InterfaceIdentifier ifaceId;
    private final ApiProvider _apiProvider;

    protected Stub(ApiProvider apiProvider, TypeConverter typeConverter, InterfaceIdentifier ifaceId,
            StubConfigurationBase config) {
        _apiProvider = apiProvider;
        this.converter = typeConverter != null ? typeConverter : new TypeConverter();
        this.ifaceId = ifaceId;
    }

    /**
     * Waits for the result. An interrupted wait keeps the interrupt flag and fails as a transport
     * error caused by interrupted I/O.
     */
    protected Object invokeMethod(MethodIdentifier methodId, StructValueBuilder input, StructType inputType,
            Type outputType, List<? extends Type> errorTypes, InvocationConfig invocationConfig) {
        final CompletableFuture<MethodResult> result = new CompletableFuture<MethodResult>();
        _apiProvider.invoke(methodId, input.getStructValue(), result::complete);
        try {
            return toJava(result.get(), outputType);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportProtocolException("Interrupted while waiting for " + methodId,
                    new InterruptedIOException(e.getMessage()));
        } catch (ExecutionException e) {
            throw new TransportProtocolException("Failed to invoke " + methodId, e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> void invokeMethodAsync(MethodIdentifier methodId, StructValueBuilder input,
            StructType inputType, final Type outputType, List<? extends Type> errorTypes,
            InvocationConfig invocationConfig, final AsyncCallback<T> callback) {
        _apiProvider.invoke(methodId, input.getStructValue(), new AsyncHandle<MethodResult>() {
            @Override
            public void setResult(MethodResult result) {
                final T value;
                try {
                    value = (T) toJava(result, outputType);
                } catch (RuntimeException e) {
                    callback.onError(e);
                    return;
                }
                callback.onResult(value);
            }
        });
    }

    private Object toJava(MethodResult result, Type outputType) {
        StructValue error = result.getError();
        if (error == null) {
            return converter.convertToJava(result.getOutput(), outputType);
        }
        // Only these three standard errors are recognized here, and errorTypes is ignored, so any
        // other error fails as BindingsException; the real runtime also maps the method's declared
        // error types.
        for (StructType errorType : Arrays.asList(StructDefinitions.invalidArgument,
                StructDefinitions.unauthorized, StructDefinitions.internalServerError)) {
            if (errorType.getName().equals(error.getName())) {
                throw (ApiError) converter.convertToJava(error, errorType);
            }
        }
        throw new BindingsException("Unknown error " + error);
    }
}
