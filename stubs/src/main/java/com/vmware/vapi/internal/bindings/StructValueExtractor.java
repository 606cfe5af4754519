/* Stand-in for the vAPI runtime (in-process, no network): reads the fields of a call's input structure. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

public final class StructValueExtractor {

    private final StructValue _structValue;
    private final StructType _type;
    private final TypeConverter _converter;

    public StructValueExtractor(StructValue structValue, StructType type, TypeConverter converter) {
        _structValue = structValue;
        _type = type;
        _converter = converter;
    }

    public Object valueForField(String field) {
        return _converter.convertToJava(_structValue.getField(field), _type.getField(field));
    }
}
