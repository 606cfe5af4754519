package com.vmware.cdc.internal.client.aggregator;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ChangeLog} implementation which is backed by other
 * standalone {@link ChangeLog}s. It establishes a composite
 * sequence token from all underlying {@link ChangeLog}s and
 * provides a merged view of all changes from the standalone
 * {@link ChangeLog}s.
 *
 */
public final class AggregatingChangeLog implements ChangeLog {

    private static final Logger _logger = LoggerFactory.getLogger(AggregatingChangeLog.class);
    /**
     * Each standalone log owns one slot in the composite token, in the order of the list, so the
     * list order must never change after construction.
     */
    private static final char SEQUENCE_AGGREGATION_SEPARATOR = '|';

    private final List<ChangeLog> _standaloneChangeLogs;
    private final long _executionThreshold;

    /**
     * A constructor which receives a set of {@link ChangeLog}s responsible for providing
     * changes to aggregate. All specified {@link ChangeLog}s must refer to distinct
     * services to avoid duplicating the same events.
     *
     * @param changeLogs a collection of {@link ChangeLog}s to aggregate, must not be empty and
     *                   must contain only, non-null elements
     * @param executionThreshold a positive integer, specifies the threshold of the
     *                           slow remote calls detection algorithm
     */
    public AggregatingChangeLog(final Collection<ChangeLog> changeLogs, final long executionThreshold) {
        Validate.notEmpty(changeLogs, "At least one changeLog is required for aggregation.");
        Validate.isTrue(executionThreshold > 0, "Execution threshold value must be a positive integer.");

        // The collection is copied so later changes to the caller's collection cannot shift slot
        // positions in tokens already issued.
        this._standaloneChangeLogs = new ArrayList<ChangeLog>(changeLogs);
        this._executionThreshold = executionThreshold;
    }

    /**
     * Calculates the changes for each of the provided {@link ChangeLog}s and returns a merged
     * result.
     */
    @Override
    public ChangeList getChanges(final String sequenceToken) throws SequenceExpiredException {
        Validate.notNull(sequenceToken, "The sequenceToken is required.");

        // Empty slots are preserved rather than collapsed, so "a||b" still yields three entries;
        // collapsing would misalign slots with logs and break the length check.
        final String[] currentSequences = StringUtils.splitPreserveAllTokens(sequenceToken,
                SEQUENCE_AGGREGATION_SEPARATOR);
        // A token built for a different number of logs is rejected outright instead of being
        // partially applied.
        if (currentSequences.length != _standaloneChangeLogs.size()) {
            throw new IllegalArgumentException("Invalid sequenceToken: " + sequenceToken);
        }

        final List<String> newSequences = new ArrayList<String>(_standaloneChangeLogs.size());
        final List<ChangeEvent> changes = new ArrayList<ChangeEvent>();
        for (int i = 0; i < _standaloneChangeLogs.size(); i++) {
            final ChangeLog changeLog = _standaloneChangeLogs.get(i);
            final String currentSequenceToken = currentSequences[i];
            // An empty slot comes from a log that failed earlier; it gets a fresh baseline and
            // contributes no changes this round, so events occurring before the baseline are not
            // reported.
            if (StringUtils.isEmpty(currentSequenceToken)) {
                // Use current sequence to establish baseline
                final String newSequence = tryGetCurrentSequence(changeLog);
                newSequences.add(newSequence);
            } else {
                final ChangeList changeList = tryGetChanges(changeLog, currentSequenceToken);
                newSequences.add(changeList.getSequence());
                changes.addAll(changeList.getChanges());
            }
        }

        final String aggregatorSequence = StringUtils.join(newSequences, SEQUENCE_AGGREGATION_SEPARATOR);
        return new ImmutableChangeList(aggregatorSequence, changes);
    }

    /**
     * Calculates the baseline sequence token for this {@link ChangeLog}.
     */
    @Override
    public String getCurrentSequence() {
        final List<String> sequences = new ArrayList<String>(_standaloneChangeLogs.size());
        for (final ChangeLog changeLog : _standaloneChangeLogs) {
            final String currentSequence = tryGetCurrentSequence(changeLog);
            sequences.add(currentSequence);
        }
        return StringUtils.join(sequences, SEQUENCE_AGGREGATION_SEPARATOR);
    }

    /**
     * Failures are swallowed and turned into an empty slot so one unavailable log cannot block the
     * others; the next getChanges call retries the baseline.
     */
    private String tryGetCurrentSequence(final ChangeLog changeLog) {
        try {
            final long startTime = System.currentTimeMillis();
            final String currentSequence = changeLog.getCurrentSequence();
            final long elapsedTime = System.currentTimeMillis() - startTime;
            // Timing is measured only around the remote call; a call taking longer than the
            // threshold is logged but its result is still used.
            if (elapsedTime > _executionThreshold) {
                _logger.warn("Slow execution detected while retrieving current sequence from {}: {} ms",
                        changeLog, elapsedTime);
            }
            return currentSequence;
        } catch (final RuntimeException e) {
            final String msg = "Error while retrieving current sequence from {}: ";
            // The full stack trace is logged only at debug level; otherwise just the message goes
            // to warn to keep logs short.
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg, changeLog, e);
            } else {
                _logger.warn(msg + e.getMessage(), changeLog);
            }
            return StringUtils.EMPTY;
        }
    }

    /**
     * Only runtime failures are absorbed; SequenceExpiredException still propagates so the caller
     * can reload the whole inventory.
     */
    private ChangeList tryGetChanges(final ChangeLog changeLog, final String currentSequenceToken) throws SequenceExpiredException {
        try {
            final long startTime = System.currentTimeMillis();
            final ChangeList changeList = changeLog.getChanges(currentSequenceToken);
            final long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > _executionThreshold) {
                _logger.warn("Slow execution detected while reading changes from {} for token {}: {} ms",
                        new Object[] { changeLog, currentSequenceToken, elapsedTime });
            }
            return changeList;
        } catch (final RuntimeException e) {
            final String msg = "Error while reading changes from {} for token {}: ";
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg, new Object[] { changeLog, currentSequenceToken, e });
            } else {
                _logger.warn(msg + e.getMessage(), new Object[] { changeLog, currentSequenceToken });
            }
            // On failure the old token is returned unchanged, so the same window is requested
            // again next time and no changes are skipped.
            return new ImmutableChangeList(currentSequenceToken, Collections.<ChangeEvent>emptyList());
        }
    }
}
