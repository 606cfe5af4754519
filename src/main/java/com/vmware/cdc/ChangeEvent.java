package com.vmware.cdc;

import java.util.List;

/**
 * Represents a single change event referring to an entity from the inventory.
 */
public interface ChangeEvent {

    /**
     * @return the type of the change, one of @link {@link ChangeKind}.
     */
    ChangeKind getKind();
    
    /**
     * @return an opaque object representing the resource changed. There is
     *         currently no documented way for the caller to get more information
     *         about the particular resource. 
     */
    Object getResource();

    /**
     * @return the lookup key for the resource changed. This value is guaranteed
     *         to uniquely identify the resource type.
     */
    String getResourceType();

    /**
     * Obtains the list of modified properties for this resource.
     * <p>
     * An implementation may not provide this information for all {@link ChangeKind}s,
     * for example, when the resource is deleted.
     * </p>
     *
     * <p>
     * This operation is optional and the implementation may decide not to provide
     * any information via this API. In those cases the returned value is <code>null</code>.
     * </p>
     *
     * @return a non-empty list of changed property names or <code>null</code> if this
     *         information is missing. The {@link ChangeEvent} may not be associated with the latest
     *         state of those properties if multiple changes for the same resource and 
     *         property have occurred withing a single sequence token range.
     */
    List<String> getProperties();

    /**
     * A change event kind, determines the resource phase within its lifecycle.
     */
    enum ChangeKind {
        /**
         * The resource has just been created.
         */
        CREATE,
        /**
         * The resource has been modified.
         */
        UPDATE,
        /**
         * A resource which apparently existed has been deleted.
         */
        DELETE
    }
}
