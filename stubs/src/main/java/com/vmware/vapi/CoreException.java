/* Stand-in for the vAPI runtime (in-process, no network): base of the runtime's own errors. */
package com.vmware.vapi;

public class CoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }
}
