/*
 * Stand-in for the vAPI runtime (in-process, no network):
 * the standard error telling that a request argument is not valid.
 */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class InvalidArgument extends ApiError {

    private static final long serialVersionUID = 1L;

    public InvalidArgument() {
    }

    public InvalidArgument(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    @Override
    public StructType _getType() {
        return StructDefinitions.invalidArgument;
    }
}
