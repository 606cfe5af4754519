/* Stand-in for the vAPI runtime (in-process, no network): a method of a served interface. */
package com.vmware.vapi.core;

public final class MethodIdentifier {

    private final InterfaceIdentifier _interfaceIdentifier;
    private final String _name;

    public MethodIdentifier(InterfaceIdentifier interfaceIdentifier, String name) {
        _interfaceIdentifier = interfaceIdentifier;
        _name = name;
    }

    public InterfaceIdentifier getInterfaceIdentifier() {
        return _interfaceIdentifier;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _interfaceIdentifier + "." + _name;
    }
}
