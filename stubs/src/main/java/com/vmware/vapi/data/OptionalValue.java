/* Stand-in for the vAPI runtime (in-process, no network): an optional value as data; unset holds null. */
package com.vmware.vapi.data;

public final class OptionalValue implements DataValue {

    private final DataValue _value;

    public OptionalValue(DataValue value) {
        _value = value;
    }

    public DataValue getValue() {
        return _value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OptionalValue
                && (_value == null ? ((OptionalValue) obj)._value == null : _value.equals(((OptionalValue) obj)._value));
    }

    @Override
    public int hashCode() {
        return _value == null ? 0 : _value.hashCode();
    }

    @Override
    public String toString() {
        return _value == null ? "<unset>" : _value.toString();
    }
}
