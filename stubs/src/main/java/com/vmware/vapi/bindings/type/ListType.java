/* Stand-in for the vAPI runtime (in-process, no network): a list of elements of one type. */
package com.vmware.vapi.bindings.type;

public final class ListType implements Type {

    private final Type _elementType;

    public ListType(Type elementType) {
        _elementType = elementType;
    }

    public Type getElementType() {
        return _elementType;
    }
}
