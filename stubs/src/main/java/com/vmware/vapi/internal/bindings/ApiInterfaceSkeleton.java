/* Stand-in for the vAPI runtime (in-process, no network): base of a generated server interface; dispatches a call by method name. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.provider.ApiInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiInterfaceSkeleton implements ApiInterface {

    private final InterfaceIdentifier _identifier;
    private final TypeConverter _typeConverter = new TypeConverter();
    private final Map<String, ApiMethodSkeleton> _methods = new HashMap<String, ApiMethodSkeleton>();

    protected ApiInterfaceSkeleton(String interfaceName) {
        _identifier = new InterfaceIdentifier(interfaceName);
    }

    public InterfaceIdentifier getIdentifier() {
        return _identifier;
    }

    public TypeConverter getTypeConverter() {
        return _typeConverter;
    }

    protected void registerMethod(ApiMethodSkeleton method) {
        _methods.put(method.getName(), method);
    }

    /**
     * @return an instance of the given class, else of the named default class
     */
    protected static Object createImplInstance(Class<?> implClass, String defaultImplClassName, Class<?> iface) {
        try {
            Class<?> instanceClass = implClass != null ? implClass
                    : Class.forName(defaultImplClassName, true, iface.getClassLoader());
            return iface.cast(instanceClass.getConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BindingsException("Cannot create an implementation of " + iface.getName() + ": " + e);
        }
    }

    @Override
    public void invoke(MethodIdentifier methodId, StructValue input, AsyncHandle<MethodResult> asyncHandle) {
        ApiMethodSkeleton method = _identifier.equals(methodId.getInterfaceIdentifier())
                ? _methods.get(methodId.getName()) : null;
        if (method == null) {
            // An unknown method becomes an InternalServerError here, because a BindingsException
            // is not an ApiError; the real runtime reports an operation-not-found error instead.
            asyncHandle.setResult(MethodResult.newErrorResult(ApiMethodSkeleton.toErrorValue(_typeConverter,
                    new BindingsException("Unknown method " + methodId))));
            return;
        }
        method.invoke(input, asyncHandle);
    }
}
