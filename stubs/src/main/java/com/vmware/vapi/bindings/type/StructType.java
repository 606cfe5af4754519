/* Stand-in for the vAPI runtime (in-process, no network): a structure type: its name, its fields and the binding class with their accessors. */
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StructType implements Type {

    private final String _name;
    private final Map<String, Type> _fields;
    private final Class<?> _bindingClass;
    private final Map<String, FieldNameDetails> _fieldNameDetails;

    /**
     * The validators, the flag and the key set are accepted as the generated definitions pass
     * them, and not used by this stand-in.
     */
    public StructType(String name, Map<String, Type> fields, Class<?> bindingClass,
            List<ConstraintValidator> validators, boolean flag, Set<String> keys,
            Map<String, FieldNameDetails> fieldNameDetails) {
        _name = name;
        _fields = fields;
        _bindingClass = bindingClass;
        _fieldNameDetails = fieldNameDetails;
    }

    public String getName() {
        return _name;
    }

    public Type getField(String field) {
        return _fields.get(field);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(_fields.keySet());
    }

    public Class<?> getBindingClass() {
        return _bindingClass;
    }

    public FieldNameDetails getFieldNameDetails(String field) {
        return _fieldNameDetails.get(field);
    }

    /**
     * Refuses a value of another structure, or one that lacks a field that is not optional.
     */
    public void validate(StructValue value) {
        if (!_name.equals(value.getName())) {
            throw new BindingsException("Expected structure " + _name + " but got " + value.getName());
        }
        for (Map.Entry<String, Type> field : _fields.entrySet()) {
            if (!(field.getValue() instanceof OptionalType) && value.getField(field.getKey()) == null) {
                throw new BindingsException("Missing field " + field.getKey() + " of " + _name);
            }
        }
    }

    /**
     * How a field is named in the binding class.
     */
    public static final class FieldNameDetails {

        private final String _canonicalName;
        private final String _getterName;
        private final String _setterName;

        public FieldNameDetails(String canonicalName, String mixedCaseName, String getterName,
                String setterName) {
            _canonicalName = canonicalName;
            _getterName = getterName;
            _setterName = setterName;
        }

        public String getCanonicalName() {
            return _canonicalName;
        }

        public String getGetterName() {
            return _getterName;
        }

        public String getSetterName() {
            return _setterName;
        }
    }
}
