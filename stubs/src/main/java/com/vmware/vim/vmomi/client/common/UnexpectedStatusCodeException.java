/* Stand-in for the VMOMI client (in-process): a response with an unexpected HTTP status. */
package com.vmware.vim.vmomi.client.common;

public class UnexpectedStatusCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _statusCode;

    public UnexpectedStatusCodeException(int statusCode) {
        super("Unexpected status code " + statusCode);
        _statusCode = statusCode;
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
