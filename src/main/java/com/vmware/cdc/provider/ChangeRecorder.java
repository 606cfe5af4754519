package com.vmware.cdc.provider;

import com.vmware.vapi.std.DynamicID;

import java.util.List;

/**
 * Abstraction to facilitate the insertion of changes into the Change Log.
 */
public interface ChangeRecorder {

    /**
     * Record a newly created resource.
     *
     * @param resource
     *            the resource id
     * @param resourceType
     *            the resource type
     */
    void recordCreate(String resource, String resourceType);

    /**
     * Record the deletion of a resource.
     *
     * @param resource
     *            the resource id
     * @param resourceType
     *            the resource type
     */
    void recordDelete(String resource, String resourceType);

    /**
     * Record an update of a resource without the changed properties.
     *
     * @param resource
     *            the resource id
     * @param resourceType
     *            the resource type
     */
    @Deprecated
    void recordUpdate(String resource, String resourceType);

    /**
     * Record a properties update of a resource.
     *
     * @param resource
     *            the resource id
     * @param resourceType
     *            the resource type
     * @param properties
     *            the properties that have been updated
     */
    void recordUpdate(String resource, String resourceType, final List<String> properties);

    /**
     * Record a change of a resource.
     *
     * @param changeKind
     *            the kind of change that occurred
     * @param resource
     *            the dynamic resource that has changed
     * @param properties
     *            properties that have changed
     * @param parentResources
     *            parent resources if any
     */
    void recordChange(
            ChangeEvent.ChangeKind changeKind,
            DynamicID resource,
            List<String> properties,
            List<DynamicID> parentResources);

}
