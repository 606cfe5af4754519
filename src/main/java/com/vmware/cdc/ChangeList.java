package com.vmware.cdc;

import java.util.List;

/**
 * A collection of the changes that had occurred from a certain point in time (named sequence)
 * to the moment when the {@link ChangeLog#getChanges(String)} had been invoked.  
 * 
 */
public interface ChangeList {

    /**
     * Returns the sequence token pointing to the time when up-to-date changes had been obtained.
     * The returned sequence can be used as an argument for {@link ChangeLog#getChanges(String)}
     * to detect new changes. This method can return the same token as the one provided in the
     * {@link ChangeLog#getChanges(String)} method, if no updates have occurred or the implementation
     * failed to retrieve new information for the provided sequence window.  
     * 
     * @return a non empty token representing the acquired sequence of changes.
     */
    String getSequence();

    /**
     * @return collect all changed resource events which occurred up to the point in time named
     *         by the value of the {@link #getSequence()} method. The returned collection can
     *         be empty if no new changes were detected.
     */
    List<ChangeEvent> getChanges();
}
