/*
 * Holds the result of one change-log read: the sequence token to pass to the next read and the
 * list of changes, exposed as a read-only view.
 */
package com.vmware.cdc.internal;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;

import java.util.Collections;
import java.util.List;

/**
 * Unmodifiable {@link ChangeList} implementation returned by the client-side change logs.
 */
public final class ImmutableChangeList implements ChangeList {

    private final String _sequenceToken;
    private final List<ChangeEvent> _changes;

    public ImmutableChangeList(final String sequenceToken, final List<ChangeEvent> changes) {
        assert sequenceToken != null;
        assert changes != null;

        _sequenceToken = sequenceToken;
        // The view is backed by the given list rather than a copy, so later changes made to that
        // list through the original reference stay visible.
        _changes = Collections.unmodifiableList(changes);
    }

    @Override
    public String getSequence() {
        return _sequenceToken;
    }

    @Override
    public List<ChangeEvent> getChanges() {
        return _changes;
    }
}
