/*
 * Holds a sequence token together with the change events read up to it and hands both back
 * unchanged. The list is wrapped read-only, so callers of getChanges cannot modify it, and
 * toString prints the token followed by one event per line.
 */
package com.vmware.cdc.internal.provider;

import com.vmware.cdc.provider.ChangeEvent;
import com.vmware.cdc.provider.ChangeList;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Immutable change list implementation returned by {@link com.vmware.cdc.provider.ChangeLog}.
 * Thread-safe.
 */
public final class ImmutableChangeList implements ChangeList {

    private final String _sequenceToken;
    private final List<ChangeEvent> _changes;

    public ImmutableChangeList(String sequenceToken, List<ChangeEvent> changes) {
        // These assertions run only when the JVM is started with assertions enabled; otherwise a
        // null is stored as given.
        assert sequenceToken != null;
        assert changes != null;

        _sequenceToken = sequenceToken;
        // The wrapper is a read-only view, so a caller that still holds the original list can
        // change what getChanges returns.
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

    @Override
    public String toString() {
        // With a token of "5" and two events, the output is the class name, '@', the identity hash
        // in hex, then "[", a line with the token, one line per event separated by commas, and
        // "]".
        return new StringBuilder(getClass().getName()).append("@")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append("[\n")
                .append("   _sequenceToken = ").append(_sequenceToken).append(",\n   ")
                .append(StringUtils.join(_changes, ",\n   "))
                .append("\n]")
                .toString();
    }
}
