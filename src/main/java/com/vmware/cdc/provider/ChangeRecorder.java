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
     * @param consumerId
     *            the consumer id
     * @param resourceId
     *            the resource id
     */
    void recordCreate(String consumerId, String resourceId);

    /**
     * Record the deletion of a resource.
     *
     * @param consumerId
     *            the consumer id
     * @param resourceId
     *            the resource id
     */
    void recordDelete(String consumerId, String resourceId);

    /**
     * Record an update of a resource without the changed properties.
     *
     * @param consumerId
     *            the consumer id
     * @param resourceId
     *            the resource id
     */
    @Deprecated
    void recordUpdate(String consumerId, String resourceId);

    /**
     * Record a properties update of a resource.
     *
     * @param consumerId
     *            the consumer id
     * @param resourceId
     *            the resource id
     * @param properties
     *            the properties that have been updated
     */
    void recordUpdate(String consumerId, String resourceId, final List<String> properties);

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
