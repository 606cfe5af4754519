/*
 * Checked exception for a sequence token that can no longer be served; it keeps the token and
 * formats it into a message that asks for a full re-sync.
 */
package com.vmware.cdc.exception;

public final class SequenceExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String MSG_EXPIRED_TOKEN
            = "The provided sequence token has expired: %s. "
            + "Please, restart the change data capture process "
            + "after doing full re-sync.";

    private final String _sequenceToken;

    public SequenceExpiredException(String sequenceToken) {
        super(String.format(MSG_EXPIRED_TOKEN, sequenceToken));

        _sequenceToken = sequenceToken;
    }

    public String getSequenceToken() {
        return _sequenceToken;
    }
}
