package com.vmware.cdc.provider;

import com.vmware.vapi.std.DynamicID;

import java.util.List;

/**
 * Represents a change of a resource.
 */
public interface ChangeEvent {

    /**
     * Represents the kind of change
     */
    static enum ChangeKind {
        /**
         * A resource has been created
         */
        CREATE,
        /**
         * A resource has been updated
         */
        UPDATE,
        /**
         * A resource has been deleted
         */
        DELETE
    }
    /**
     * Returns the kind of change that this {@code ChangeEvent} represents.
     */
    ChangeKind getKind();

    /**
     * Returns the resource that has changed.
     */
    DynamicID getResource();

    /**
     * Return the names of the properties that have changed.
     */
    List<String> getProperties();

    /**
     * Return the chain of parent resources related to this change.
     */
    List<DynamicID> getParentResources();

}
