/* Stand-in for the VMOMI client (in-process): the fault for an argument the server refuses. */
package com.vmware.vim.binding.vmodl.fault;

public class InvalidArgument extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidArgument(String message) {
        super(message);
    }
}
