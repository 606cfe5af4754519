/* Stand-in for the vAPI runtime (in-process, no network): a value of the element type that may be unset. */
package com.vmware.vapi.bindings.type;

public final class OptionalType implements Type {

    private final Type _elementType;

    public OptionalType(Type elementType) {
        _elementType = elementType;
    }

    public Type getElementType() {
        return _elementType;
    }
}
