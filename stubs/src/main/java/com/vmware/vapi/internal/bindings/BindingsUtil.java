/* Stand-in for the vAPI runtime (in-process, no network): what generated structures delegate to; each works on the structure's data. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

public final class BindingsUtil {

    private static final TypeConverter CONVERTER = new TypeConverter();

    private BindingsUtil() {
    }

    public static DataValue toDataValue(Object value, Type type) {
        return CONVERTER.convertToVapi(value, type);
    }

    public static boolean areEqual(Structure structure, Object other) {
        return other != null && other.getClass() == structure.getClass()
                && structure._getDataValue().equals(((Structure) other)._getDataValue());
    }

    public static int computeHashCode(Structure structure) {
        return structure._getDataValue().hashCode();
    }

    /**
     * The structure's data already holds its dynamic fields.
     */
    public static String convertToString(Structure structure, StructValue dynamicFields) {
        return structure._getDataValue().toString();
    }

    public static boolean hasTypeNameOf(StructValue structValue, Class<? extends Structure> clazz) {
        return classType(clazz).getName().equals(structValue.getName());
    }

    public static <T extends Structure> T convertTo(Structure structure, Class<T> clazz) {
        return clazz.cast(CONVERTER.convertToJava(structure._getDataValue(), classType(clazz)));
    }

    private static StructType classType(Class<? extends Structure> clazz) {
        try {
            return (StructType) clazz.getMethod("_getClassType").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new BindingsException(clazz.getName() + " declares no structure type: " + e);
        }
    }
}
