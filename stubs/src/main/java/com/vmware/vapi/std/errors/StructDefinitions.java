/* Stand-in for the vAPI runtime (in-process, no network): the types of the standard errors; each crosses with its messages. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StructType;

public final class StructDefinitions {

    public static final StructType invalidArgument = errorType("com.vmware.vapi.std.errors.invalid_argument",
            InvalidArgument.class);
    public static final StructType unauthorized = errorType("com.vmware.vapi.std.errors.unauthorized",
            Unauthorized.class);
    public static final StructType internalServerError = errorType(
            "com.vmware.vapi.std.errors.internal_server_error", InternalServerError.class);

    private StructDefinitions() {
    }

    /**
     * Only messages is declared, so error data never crosses; the real standard errors also carry
     * data.
     */
    private static StructType errorType(String name, Class<?> bindingClass) {
        return com.vmware.vapi.std.StructDefinitions.structType(name, bindingClass,
                new String[] {"messages", "Messages"},
                new ListType(com.vmware.vapi.std.StructDefinitions.localizableMessage));
    }
}
