package com.vmware.cdc.internal.provider;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.provider.ChangeEvent;
import com.vmware.cdc.provider.ChangeList;
import com.vmware.cdc.provider.ChangeLog;
import com.vmware.cdc.provider.ChangeRecorder;
import com.vmware.vapi.std.DynamicID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock-free ring buffer of change events. Many threads can write, and readers poll by sequence
 * token.
 */
public final class MultiWriterChangeLogRecorder implements ChangeLog, ChangeRecorder {

    private static Logger _logger = LoggerFactory.getLogger(MultiWriterChangeLogRecorder.class);

    /*
    Implementation notes:
    1) Sequence token is a serialized long.
    2) The high bits of the sequence are the generation and the last M bits are the index
    within the change buffer array, where 2^M = N and N is the size of the change buffer array.
    3) On sequence re-use, if the provided sequence generation is:
        i) same as the one in the entry              => the event is being returned.
        ii) less than the one in the entry           => the entry has been overwritten,
        the sequence is no longer valid =>
        SequenceExpiredException must be thrown.
        iii) higher than the one in the entry        => the event has not yet occurred,
        return null.
        4) Publishing is guarded by using AtomicReferenceArray.
        Setting the array element is equivalent to publication.
        5) Once a change event is published, there is no need to wake any threads,
        as this class is not thread-aware of the clients.
        */

    private final AtomicReferenceArray<ChangeEventEntry> _changeBuffer;
    /**
     * size - 1; for size 8 this is 0b111, so sequence 13 maps to index 5.
     */
    private final int _indexMask;
    /**
     * log2(size); for size 8 the shift is 3, so sequence 13 has generation 1.
     */
    private final int _genShift;
    /**
     * Next sequence to be claimed; equals the number of changes recorded so far.
     */
    private final AtomicLong _systemSequence = new AtomicLong(0);

    public MultiWriterChangeLogRecorder(int size) {
        // Size must be a power of 2
        assert (Integer.bitCount(size) == 1);

        _changeBuffer = new AtomicReferenceArray<ChangeEventEntry>(size);
        _indexMask = size - 1;
        _genShift = 31 - Integer.numberOfLeadingZeros(size);
    }

    @Override
    public void recordCreate(String resource, String resourceType) {
        appendChange(ChangeEvent.ChangeKind.CREATE, resource, resourceType, null);
    }

    @Override
    public void recordDelete(String resource, String resourceType) {
        appendChange(ChangeEvent.ChangeKind.DELETE, resource, resourceType, null);
    }

    @Override
    public void recordUpdate(String resource, String resourceType) {
        appendChange(ChangeEvent.ChangeKind.UPDATE, resource, resourceType, null);
    }

    @Override
    public void recordUpdate(String resource, String resourceType, List<String> properties) {
        Validate.notEmpty(properties);
        appendChange(ChangeEvent.ChangeKind.UPDATE, resource, resourceType, properties);
    }

    @Override
    public void recordChange(ChangeEvent.ChangeKind kind, DynamicID resource, List<String> properties,
                             List<DynamicID> parentResources) {
        appendChange(kind, resource, properties, parentResources);
    }

    @Override
    public String getCurrentSequence() {
        return tokenize(_systemSequence.get());
    }

    @Override
    public ChangeList getChanges(String sequenceToken, int maxChanges)
            throws SequenceExpiredException {
        long sequence = parseSequence(sequenceToken);
        // A token ahead of the system sequence was never issued by this buffer, so it is treated
        // as expired.
        if (sequence > _systemSequence.get()) {
            throw new SequenceExpiredException(sequenceToken);
        }

        List<ChangeEvent> changes = new ArrayList<ChangeEvent>();
        try {
            ChangeEvent change;
            // Stops at the first slot that has not been published yet. An entry whose sequence was
            // claimed but not yet stored ends the batch early, even when later slots are filled.
            while (changes.size() < maxChanges && (change = getChange(sequence)) != null) {
                changes.add(change);
                sequence++;
            }
        } catch (IllegalArgumentException e) {
            // Sequence token expired
            throw new SequenceExpiredException(sequenceToken);
        }

        // The returned token points to the first sequence not yet returned, so the next call
        // continues from there.
        return new ImmutableChangeList(tokenize(sequence), changes);
    }

    /**
     * Increases (thread-safely) the system sequence and returns the previous sequence number.
     *
     * @return Claimed sequence, unique to this system.
     */
    private long claimSequence() {
        return _systemSequence.getAndIncrement();
    }

    private void appendChange(ChangeEvent.ChangeKind kind, String resource, String resourceType,
                              List<String> properties) {
        Validate.notNull(kind);
        Validate.notNull(resource);
        Validate.notNull(resourceType);

        DynamicID id = new DynamicID(resourceType, resource);

        appendChange(kind, id, properties, null);
    }

    private void appendChange(ChangeEvent.ChangeKind kind, DynamicID resource, List<String> properties,
                              List<DynamicID> parentResources) {
        Validate.notNull(kind);
        Validate.notNull(resource);
        if (parentResources != null) {
            Validate.notEmpty(parentResources);
        }

        // Claiming the sequence before the slot write lets writers run in parallel; each claimed
        // sequence owns one slot for its generation.
        long claimedSequence = claimSequence();
        int generation = getGeneration(claimedSequence);

        ChangeEventEntry change = new ChangeEventEntry(generation, kind, resource, properties,
                parentResources);
        int bufferIndex = getIndex(claimedSequence);
        // lazySet publishes the entry with ordered-store semantics. Readers see it through the
        // atomic get in getChange.
        _changeBuffer.lazySet(bufferIndex, change);
        if (_logger.isTraceEnabled()) {
            String msg = String.format("Recorded change#%d, Kind=%s, Resource=%s, at Index=%d",
                    claimedSequence, kind, resource,
                    bufferIndex);
            if (properties != null) {
                msg += "\nProperties: " + properties;
            }
            _logger.trace(msg);
        }
    }

    private ChangeEvent getChange(long sequence) throws IllegalArgumentException {
        int bufferIndex = getIndex(sequence);
        ChangeEventEntry entry = _changeBuffer.get(bufferIndex);

        if (sequenceEntryPublished(sequence, entry)) {
            return entry;
        }
        return null;
    }

    private boolean sequenceEntryPublished(long sequence, ChangeEventEntry entry) {
        if (entry == null) {
            return false;
        }
        int expectedGen = getGeneration(sequence);
        // A newer generation in the slot means this sequence was overwritten by a writer that
        // wrapped around the buffer.
        if (entry.getGeneration() > expectedGen) {
            throw new IllegalArgumentException("Provided sequence has expired: " + sequence);
        }
        return entry.getGeneration() == expectedGen;
    }

    private int getGeneration(long sequence) {
        // The cast keeps only the low 32 bits of the generation, so generations wrap for very
        // long-lived buffers.
        return (int) (sequence >>> _genShift);
    }

    private int getIndex(long sequence) {
        // The low bits select the slot. The cast is harmless because the mask fits in an int.
        return ((int) sequence) & _indexMask;
    }

    private long parseSequence(String sequenceToken) {
        long sequence;
        boolean valid;
        try {
            sequence = Long.parseLong(sequenceToken);
            // Negative tokens are rejected; the result becomes an IllegalArgumentException rather
            // than an expiry.
            valid = sequence >= 0L;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid sequence token format:" + sequenceToken);
        }
        Validate.isTrue(valid, "Invalid sequence token:" + sequenceToken);
        return sequence;
    }

    private String tokenize(long sequence) {
        return Long.toString(sequence);
    }

}
