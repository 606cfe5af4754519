/* Stand-in for the VMOMI client (in-process): the fault for a request canceled before it ended. */
package com.vmware.vim.binding.vmodl.fault;

public class RequestCanceled extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RequestCanceled(String message) {
        super(message);
    }
}
