/* Stand-in for the vAPI runtime (in-process, no network): the context a generated server method hands to its provider. */
package com.vmware.vapi.internal.bindings.server.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverter;

public final class AsyncContextImpl<T> implements AsyncContext<T> {

    private final TypeConverter _converter;
    private final Type _outputType;
    private final InvocationContext _invocationContext;
    private final AsyncHandle<MethodResult> _asyncHandle;
    private final ApiMethodSkeleton _method;

    public AsyncContextImpl(TypeConverter converter, Type outputType, InvocationContext invocationContext,
            AsyncHandle<MethodResult> asyncHandle, ApiMethodSkeleton method) {
        _converter = converter;
        _outputType = outputType;
        _invocationContext = invocationContext;
        _asyncHandle = asyncHandle;
        _method = method;
    }

    @Override
    public void setResult(T result) {
        final DataValue output;
        try {
            output = _converter.convertToVapi(result, _outputType);
        } catch (RuntimeException e) {
            setError(e);
            return;
        }
        _asyncHandle.setResult(MethodResult.newResult(output));
    }

    @Override
    public void setError(RuntimeException error) {
        _asyncHandle.setResult(MethodResult.newErrorResult(_method.toErrorValue(error)));
    }

    @Override
    public InvocationContext getInvocationContext() {
        return _invocationContext;
    }
}
