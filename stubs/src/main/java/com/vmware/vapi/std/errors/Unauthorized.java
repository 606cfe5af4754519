/*
 * Stand-in for the vAPI runtime (in-process, no network):
 * the standard error telling that the caller may not do what it asked.
 */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class Unauthorized extends ApiError {

    private static final long serialVersionUID = 1L;

    public Unauthorized() {
    }

    public Unauthorized(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    @Override
    public StructType _getType() {
        return StructDefinitions.unauthorized;
    }
}
