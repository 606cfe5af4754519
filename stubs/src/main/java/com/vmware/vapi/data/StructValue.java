/* Stand-in for the vAPI runtime (in-process, no network): a named structure of fields as data. */
package com.vmware.vapi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class StructValue implements DataValue {

    private final String _name;
    private final Map<String, DataValue> _fields = new LinkedHashMap<String, DataValue>();

    public StructValue(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setField(String field, DataValue value) {
        _fields.put(field, value);
    }

    /**
     * @return the field's value, or null when the structure has no such field
     */
    public DataValue getField(String field) {
        return _fields.get(field);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(_fields.keySet());
    }

    public StructValue copy() {
        StructValue copy = new StructValue(_name);
        copy._fields.putAll(_fields);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StructValue && _name.equals(((StructValue) obj)._name)
                && _fields.equals(((StructValue) obj)._fields);
    }

    @Override
    public int hashCode() {
        return 31 * _name.hashCode() + _fields.hashCode();
    }

    @Override
    public String toString() {
        return _name + _fields;
    }
}
