/* Stand-in for the VMOMI client (in-process): a request that could not be carried to its end. */
package com.vmware.vim.vmomi.client.exception;

public class TransportProtocolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransportProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
