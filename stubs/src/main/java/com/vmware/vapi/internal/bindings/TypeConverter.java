/*
 * Stand-in for the vAPI runtime (in-process, no network): turns binding objects into data and back, driven by the types. A structure crosses
 * with the fields its type declares, read and written through the accessors the type names.
 */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TypeConverter {

    public DataValue convertToVapi(Object value, Type type) {
        if (type instanceof TypeReference) {
            return convertToVapi(value, ((TypeReference<?>) type).resolve());
        }
        if (type instanceof OptionalType) {
            return new OptionalValue(value == null ? null
                    : convertToVapi(value, ((OptionalType) type).getElementType()));
        }
        if (value == null) {
            throw new BindingsException("A value is required for " + describe(type));
        }
        if (type instanceof StringType) {
            return new StringValue((String) value);
        }
        if (type instanceof EnumType) {
            return new StringValue(((ApiEnumeration<?>) value).name());
        }
        if (type instanceof ListType) {
            ListValue list = new ListValue();
            for (Object element : (List<?>) value) {
                list.add(convertToVapi(element, ((ListType) type).getElementType()));
            }
            return list;
        }
        // Any type not handled above, such as an integer, boolean or map type, fails here with a
        // ClassCastException; the real converter handles every vAPI type.
        StructType structType = (StructType) type;
        if (value instanceof StructValue) {
            return (StructValue) value;
        }
        StructValue struct = new StructValue(structType.getName());
        for (String field : structType.getFieldNames()) {
            Object fieldValue = call(value, structType.getFieldNameDetails(field).getGetterName());
            struct.setField(field, convertToVapi(fieldValue, structType.getField(field)));
        }
        return struct;
    }

    public Object convertToJava(DataValue value, Type type) {
        if (type instanceof TypeReference) {
            return convertToJava(value, ((TypeReference<?>) type).resolve());
        }
        if (type instanceof OptionalType) {
            DataValue present = value instanceof OptionalValue ? ((OptionalValue) value).getValue() : value;
            return present == null ? null : convertToJava(present, ((OptionalType) type).getElementType());
        }
        if (value == null) {
            throw new BindingsException("A value is required for " + describe(type));
        }
        if (type instanceof StringType) {
            return ((StringValue) value).getValue();
        }
        if (type instanceof EnumType) {
            return call(((EnumType) type).getBindingClass(), "valueOf", ((StringValue) value).getValue());
        }
        if (type instanceof ListType) {
            List<Object> list = new ArrayList<Object>();
            for (DataValue element : ((ListValue) value).getList()) {
                list.add(convertToJava(element, ((ListType) type).getElementType()));
            }
            return list;
        }
        // As in convertToVapi, any other kind of type fails this cast with a ClassCastException,
        // unlike the real converter.
        StructType structType = (StructType) type;
        StructValue struct = (StructValue) value;
        if (structType.getBindingClass() == StructValue.class) {
            return struct;
        }
        try {
            Object binding = structType.getBindingClass().getConstructor().newInstance();
            for (String field : structType.getFieldNames()) {
                call(binding, structType.getFieldNameDetails(field).getSetterName(),
                        convertToJava(struct.getField(field), structType.getField(field)));
            }
            return binding;
        } catch (ReflectiveOperationException e) {
            throw new BindingsException("Cannot build " + structType.getBindingClass() + ": " + e);
        }
    }

    /**
     * Calls the public method of that name with as many parameters as arguments; a class as
     * target calls a static method.
     */
    private static Object call(Object target, String methodName, Object... args) {
        Class<?> targetClass = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : targetClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    throw new BindingsException(methodName + " failed: " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new BindingsException(methodName + " is not accessible: " + e);
                }
            }
        }
        throw new BindingsException(targetClass.getName() + " has no method " + methodName);
    }

    private static String describe(Type type) {
        return type instanceof StructType ? ((StructType) type).getName() : type.getClass().getSimpleName();
    }
}
