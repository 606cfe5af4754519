package com.vmware.cdc.provider;

import com.vmware.cdc.internal.provider.MultiWriterChangeLogRecorder;

import org.apache.commons.lang.Validate;

/**
 * The {@code ChangeLogRecorder} allows recording changes and reading them
 * back.
 *
 * <p> {@link #getRecorder()} and {@link #getLog()} methods provide access to
 * the component ready for respectively recording changes and retrieving them.
 *
 * <p> Note that this implements a circular ChangeLog.
 */
public final class ChangeLogRecorder {

    /** The default buffer number of changes kept in memory */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private final MultiWriterChangeLogRecorder _changeLogRecorder;

    /**
     * Instances are created through the {@link #forCircularChangeLog} factory
     * methods.
     *
     * @param changeLogRecorder
     *            the underlying recorder, also used as the log
     */
    private ChangeLogRecorder(final MultiWriterChangeLogRecorder changeLogRecorder) {
        assert changeLogRecorder != null;
        _changeLogRecorder = changeLogRecorder;
    }

    /**
     * Returns a ChangeLogRecorder with a circular buffer of the default size
     * for keeping track of changes
     */
    public static ChangeLogRecorder forCircularChangeLog() {
        // Default of 1024 changes; older entries are overwritten once the circular buffer fills,
        // after which their tokens expire.
        return forCircularChangeLog(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Returns a ChangeLogRecorder with a circular buffer configured to the
     * specified size to keep track of changes
     *
     * @param size
     *            buffer size, must be a power of 2
     */
    public static ChangeLogRecorder forCircularChangeLog(final int size) {
        // bitCount of 1 holds only for positive powers of 2, so zero and negative sizes are
        // rejected too; for example 1024 passes, 1000 fails.
        Validate.isTrue(Integer.bitCount(size) ==
                1,
                "The size of the Change Log must be a power of 2");
        final MultiWriterChangeLogRecorder changeLogRecorder =
                new MultiWriterChangeLogRecorder(size);
        return new ChangeLogRecorder(changeLogRecorder);
    }

    /**
     * Provides access to the component allowing the recording of the changes.
     */
    public ChangeRecorder getRecorder() {
        // Recorder and log are the same object, so changes recorded here become readable through
        // getLog.
        return _changeLogRecorder;
    }

    /**
     * Provides access to the component allowing retrieval of the changes.
     */
    public ChangeLog getLog() {
        return _changeLogRecorder;
    }

}
