/* Stand-in for the vAPI runtime (in-process, no network): builds the input structure of a call, field by field. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

public final class StructValueBuilder {

    private final StructType _type;
    private final TypeConverter _converter;
    private final StructValue _structValue;

    public StructValueBuilder(StructType type, TypeConverter converter) {
        _type = type;
        _converter = converter;
        _structValue = new StructValue(type.getName());
    }

    public void addStructField(String field, Object value) {
        _structValue.setField(field, _converter.convertToVapi(value, _type.getField(field)));
    }

    public StructValue getStructValue() {
        return _structValue;
    }
}
