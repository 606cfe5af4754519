/* Stand-in for the vAPI runtime (in-process, no network): an enumeration, crossing as its name. */
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.bindings.ApiEnumeration;

public final class EnumType implements Type {

    private final String _name;
    private final Class<? extends ApiEnumeration<?>> _bindingClass;

    public EnumType(String name, Class<? extends ApiEnumeration<?>> bindingClass) {
        _name = name;
        _bindingClass = bindingClass;
    }

    public String getName() {
        return _name;
    }

    public Class<? extends ApiEnumeration<?>> getBindingClass() {
        return _bindingClass;
    }
}
