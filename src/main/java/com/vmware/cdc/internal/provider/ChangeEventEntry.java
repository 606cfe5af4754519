/*
 * Immutable record of one recorded change: its kind, its resource, optional property names and
 * parent resources, and the buffer generation it was written under. The recorder stores one entry
 * per ring-buffer slot and, on read, compares the entry's generation with the generation taken
 * from the requested sequence. Equal means the entry belongs to that sequence, greater means the
 * slot was overwritten and the sequence has expired, and smaller means the slot still holds an
 * older entry.
 */
package com.vmware.cdc.internal.provider;

import com.vmware.cdc.provider.ChangeEvent;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

/**
 * Entry in the change event buffer used in
 * {@link com.vmware.cdc.internal.provider.MultiWriterChangeLogRecorder}. Thread-safe.
 */
final class ChangeEventEntry implements ChangeEvent {

    private final int _generation;
    private final ChangeKind _kind;
    private final DynamicID _resource;

    private final List<String> _properties;
    private final List<DynamicID> _parentResources;

    public ChangeEventEntry(int generation, ChangeKind kind, DynamicID resource,
                            List<String> properties,
                            List<DynamicID> parentResources) {
        assert kind != null;
        assert resource != null;
        // A missing property or parent list is null rather than empty, so callers and toString
        // test for null to mean that none was given.
        assert properties == null || !properties.isEmpty();
        assert parentResources == null || !parentResources.isEmpty();

        _generation = generation;

        _kind = kind;
        _resource = resource;

        _properties = properties;
        _parentResources = parentResources;
    }

    /**
     * Buffer generation. Used to track whether the change event entry is published.
     */
    public int getGeneration() {
        return _generation;
    }

    @Override
    public ChangeKind getKind() {
        return _kind;
    }

    @Override
    public DynamicID getResource() {
        return _resource;
    }

    @Override
    public List<String> getProperties() {
        return _properties;
    }

    @Override
    public List<DynamicID> getParentResources() {
        return _parentResources;
    }

    @Override
    public String toString() {
        return "ChangeEvent ["
                + "_generation=" + _generation + ", "
                + "_kind=" + _kind + ", "
                + "_resource=" + _resource
                + (_properties != null ? ", _properties=" + _properties : "")
                + (_parentResources != null ? ", _parentResources=" + _parentResources : "")
                + "]";
    }

}
