package com.vmware.cdc;

import com.vmware.cdc.exception.SequenceExpiredException;

/**
 * The central piece of the API, intended to provide the necessary methods for
 * accessing inventory-related changes.
 */
public interface ChangeLog {

    /**
     * Obtains the changes occurred after a given sequence.
     * 
     * @param sequenceToken a non empty token returned by either this method or by the
     *                      {@link #getCurrentSequence()} method.  
     * @return the requested changes if found
     * @throws SequenceExpiredException when the corresponding event buffer is no longer available,
     *         can be handled by fully reloading the inventory and reverting to the new 
     *         sequence token.
     */
    ChangeList getChanges(String sequenceToken) throws SequenceExpiredException;
    
    /**
     * @return a token representing the current moment in time regarding the underlying inventory
     *         provider. Can only be used as an argument for {@link #getChanges(String)} to
     *         provide the base for next change retrieval. The returned value should 
     *         be interpreted as an opaque value.
     */
    String getCurrentSequence();

}
