/*
 * Immutable value that records a create, update or delete of a resource, together with its type
 * name and an optional list of changed property names. The constructor requires kind, resource and
 * resourceType and accepts a properties list only if it is null or non-empty. equals and hashCode
 * cover all four fields and treat a null property list as a value of its own.
 */
package com.vmware.cdc.vcenter;

import java.util.List;

import org.apache.commons.lang.Validate;

public final class ResourceChange {

    public static enum Kind {
        CREATE, UPDATE, DELETE,
    }

    private final Kind _kind;
    private final Object _resource;
    private final String _resourceType;
    private final List<String> _properties;

    public ResourceChange(Kind kind, Object resource, String resourceType, List<String> properties) {
        Validate.notNull(kind);
        Validate.notNull(resource);
        Validate.notNull(resourceType);
        // Passing an empty list throws IllegalArgumentException, so a null list is the only way to
        // say there are no properties, and a non-null list always has at least one name.
        Validate.isTrue(properties == null || !properties.isEmpty(),
                        "Properties parameter should be either null or not empty.");
        _kind = kind;
        _resource = resource;
        _resourceType = resourceType;
        _properties = properties;
    }

    public Kind getKind() {
        return _kind;
    }

    public Object getResource() {
        return _resource;
    }
    
    public String getResourceType() {
        return _resourceType;
    }
    
    public List<String> getProperties() {
        return _properties;
    }

    @Override
    public int hashCode() {
        // Same 23-then-31 scheme as AlarmChange; a null properties list adds 0.
        int hash = 23;
        hash = 31 * hash + _kind.hashCode();
        hash = 31 * hash + _resource.hashCode();
        hash = 31 * hash + _resourceType.hashCode();
        hash = 31 * hash + (_properties != null ? _properties.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ResourceChange))
            return false;
        ResourceChange other = (ResourceChange) obj;
        // The list is compared with List.equals, so order matters: ["a","b"] and ["b","a"] are not
        // equal.
        if (_properties == null ? other._properties != null : !_properties.equals(other._properties))
            return false;
        return _kind.equals(other._kind) && _resource.equals(other._resource)
                && _resourceType.equals(other._resourceType);
    }

    @Override
    public String toString() {
        return "ResourceChange ["
                + "_kind=" + _kind + ", _resource=" + _resource + ", _resourceType=" + _resourceType + 
                (_properties != null ? ",_properties=" + _properties : "") + "]";
    }
}
