/* Stand-in for the vAPI runtime (in-process, no network): an open enumeration, equal by name. */
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiEnumeration<T extends ApiEnumeration<T>> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _name;

    protected ApiEnumeration(String name) {
        _name = name;
    }

    public String name() {
        return _name;
    }

    public static <T extends ApiEnumeration<T>> Map<String, T> buildNameMap(T[] values) {
        Map<String, T> nameMap = new HashMap<String, T>();
        for (T value : values) {
            nameMap.put(value.name(), value);
        }
        return nameMap;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && _name.equals(((ApiEnumeration<?>) obj)._name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }
}
