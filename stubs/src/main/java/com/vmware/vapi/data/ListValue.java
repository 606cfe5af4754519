/* Stand-in for the vAPI runtime (in-process, no network): a list as data. */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.List;

public final class ListValue implements DataValue {

    private final List<DataValue> _elements = new ArrayList<DataValue>();

    public void add(DataValue element) {
        _elements.add(element);
    }

    public List<DataValue> getList() {
        return _elements;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ListValue && _elements.equals(((ListValue) obj)._elements);
    }

    @Override
    public int hashCode() {
        return _elements.hashCode();
    }

    @Override
    public String toString() {
        return _elements.toString();
    }
}
