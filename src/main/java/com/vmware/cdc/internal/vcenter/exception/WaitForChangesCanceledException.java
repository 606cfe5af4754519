package com.vmware.cdc.internal.vcenter.exception;

/**
 * Indicates that a {@link com.vmware.cdc.internal.vcenter.ChangeLogCollector#waitForChanges(String)}
 * request has been canceled.
 */
public final class WaitForChangesCanceledException extends Exception {
    /**
     * A cancel means the sequence can't continue, so the message tells users a full re-sync is
     * needed before restarting.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The %s is filled with the sequence token; a null token appears as "null".
     */
    private static final String MSG_REQUEST_CANCELED =
            "The request for changes for sequence token %s has been canceled. " +
                    "Please, restart the change data capture process after doing full re-sync.";

    private final String _sequenceToken;

    /**
     * Constructs a WaitForChangesCanceledException for the specific sequence token.
     * @param sequenceToken - The sequence token
     */
    public WaitForChangesCanceledException(String sequenceToken) {
        super(String.format(MSG_REQUEST_CANCELED, sequenceToken));
        this._sequenceToken = sequenceToken;
    }

    /**
     * Returns the sequence token which the {@link WaitForChangesCanceledException} relates to.
     */
    public String getSequenceToken() {
        return _sequenceToken;
    }

}
