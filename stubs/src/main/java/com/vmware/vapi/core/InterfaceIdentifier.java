/* Stand-in for the vAPI runtime (in-process, no network): the name of a served interface. */
package com.vmware.vapi.core;

public final class InterfaceIdentifier {

    private final String _name;

    public InterfaceIdentifier(String name) {
        _name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InterfaceIdentifier && _name.equals(((InterfaceIdentifier) obj)._name);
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
