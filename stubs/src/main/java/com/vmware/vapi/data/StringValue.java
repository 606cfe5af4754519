/* Stand-in for the vAPI runtime (in-process, no network): a string (or enumeration name) as data. */
package com.vmware.vapi.data;

public final class StringValue implements DataValue {

    private final String _value;

    public StringValue(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StringValue && _value.equals(((StringValue) obj)._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @Override
    public String toString() {
        return '"' + _value + '"';
    }
}
