package com.vmware.cdc.internal;

import com.vmware.cdc.ChangeEvent;

import java.util.List;

/**
 * Unmodifiable {@link ChangeEvent} implementation.
 *
 */
public final class ImmutableChangeEvent implements ChangeEvent {

    private final ChangeKind _kind;
    private final Object _resource;
    private final String _resourceType;
    private final List<String> _properties;

    /**
     * Creates an instance with the provided values.
     *
     * @param kind the non-null change kind
     * @param resource the non-null resource identifier
     * @param resourceType the non-null resource type description
     */
    public ImmutableChangeEvent(final ChangeKind kind, final Object resource, final String resourceType) {
        this(kind, resource, resourceType, null);
    }

    /**
     * A constructor which accepts the same values as the {@link #ImmutableChangeEvent(ChangeKind, Object, String)}
     * constructor, but allows for setting the changed property names.
     *
     * @param properties the list of the changed resource properties. When this parameter is
     *                   <code>null</code> the {@link #getProperties()} call will return
     *                   <code>null</code>.
     */
    public ImmutableChangeEvent(final ChangeKind kind, final Object resource, final String resourceType,
            final List<String> properties) {
        assert kind != null;
        assert resource != null;
        assert resourceType != null;
        // An empty property list is rejected so that "no information" is always expressed as null,
        // never as an empty list, matching the interface contract.
        assert properties == null || !properties.isEmpty();

        this._kind = kind;
        this._resource = resource;
        this._resourceType = resourceType;
        this._properties = properties;
    }

    @Override
    public ChangeKind getKind() {
        return _kind;
    }

    @Override
    public Object getResource() {
        return _resource;
    }

    @Override
    public String getResourceType() {
        return _resourceType;
    }

    @Override
    public List<String> getProperties() {
        return _properties;
    }

    /**
     * Every field except the properties is non-null by construction, so only the properties need a
     * null guard; equal events always produce equal hashes because the same four fields drive both
     * methods.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 23;
        result = prime * result + _kind.hashCode();
        result = prime * result + _resource.hashCode();
        result = prime * result + _resourceType.hashCode();
        result = prime * result + (_properties != null ? _properties.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImmutableChangeEvent)) {
            return false;
        }

        final ImmutableChangeEvent that = (ImmutableChangeEvent) other;
        // Properties are compared first because they are the only nullable field; null and a
        // non-null list never compare equal.
        if ((_properties == null) ? that._properties != null : !_properties.equals(that._properties)) {
            return false;
        }
        return _kind.equals(that._kind) && _resource.equals(that._resource)
                && _resourceType.equals(that._resourceType);
    }

    @Override
    public String toString() {
        return "ChangeEvent [_kind=" + _kind + ", _resource=" + _resource + ", _resourceType=" + _resourceType
                + ((_properties != null) ? ",_properties=" + _properties : "") + "]";
    }
}
