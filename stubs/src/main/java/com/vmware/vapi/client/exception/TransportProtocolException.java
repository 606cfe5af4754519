/* Stand-in for the vAPI runtime (in-process, no network): a call that could not be carried to its end. */
package com.vmware.vapi.client.exception;

public class TransportProtocolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransportProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
