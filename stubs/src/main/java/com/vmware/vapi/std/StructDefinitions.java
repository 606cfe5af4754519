/* Stand-in for the vAPI runtime (in-process, no network): the standard structure types. */
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StructDefinitions {

    public static final StructType dynamicID = structType("com.vmware.vapi.std.dynamic_ID", DynamicID.class,
            new String[] {"type", "Type", "id", "Id"},
            new StringType(), new StringType());

    /**
     * Only id, default_message and args cross here; the runtime's message type also carries params
     * and localized.
     */
    public static final StructType localizableMessage = structType("com.vmware.vapi.std.localizable_message",
            LocalizableMessage.class,
            new String[] {"id", "Id", "default_message", "DefaultMessage", "args", "Args"},
            new StringType(), new StringType(), new ListType(new StringType()));

    private StructDefinitions() {
    }

    /**
     * @param names pairs of a field's canonical name and the name its accessors carry after get
     *              and set
     * @param types the field types, in the same order
     */
    public static StructType structType(String name, Class<?> bindingClass, String[] names, Type... types) {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        Map<String, StructType.FieldNameDetails> details = new HashMap<String, StructType.FieldNameDetails>();
        for (int i = 0; i < types.length; i++) {
            String canonical = names[2 * i];
            String accessor = names[2 * i + 1];
            fields.put(canonical, types[i]);
            details.put(canonical, new StructType.FieldNameDetails(canonical, accessor,
                    "get" + accessor, "set" + accessor));
        }
        return new StructType(name, fields, bindingClass, null, false, null, details);
    }
}
