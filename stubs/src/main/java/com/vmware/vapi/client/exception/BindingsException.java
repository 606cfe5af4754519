/* Stand-in for the vAPI runtime (in-process, no network): a value or class that the bindings cannot handle. */
package com.vmware.vapi.client.exception;

import com.vmware.vapi.CoreException;

public class BindingsException extends CoreException {

    private static final long serialVersionUID = 1L;

    public BindingsException(String message) {
        super(message);
    }
}
