/* Stand-in for the VMOMI client (in-process): the connection to the server failed. */
package com.vmware.vim.vmomi.client.exception;

public class ConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
