/* Stand-in for the vAPI runtime (in-process, no network): a transport failure of the secure channel; only the type is used. */
package com.vmware.vapi.client.exception;

public class SslException extends TransportProtocolException {

    private static final long serialVersionUID = 1L;

    public SslException(String message, Throwable cause) {
        super(message, cause);
    }
}
