/* Stand-in for the vAPI runtime (in-process, no network): the output of an invocation, or its error, as data. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

public final class MethodResult {

    private final DataValue _output;
    private final StructValue _error;

    private MethodResult(DataValue output, StructValue error) {
        _output = output;
        _error = error;
    }

    public static MethodResult newResult(DataValue output) {
        return new MethodResult(output, null);
    }

    public static MethodResult newErrorResult(StructValue error) {
        return new MethodResult(null, error);
    }

    public DataValue getOutput() {
        return _output;
    }

    /**
     * @return the error value, or null when the invocation succeeded
     */
    public StructValue getError() {
        return _error;
    }
}
