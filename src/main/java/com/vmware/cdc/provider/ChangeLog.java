package com.vmware.cdc.provider;

import com.vmware.cdc.exception.SequenceExpiredException;

/**
 * Read-only Change Log
 */
public interface ChangeLog {
  /**
   * Return all changes since the provided sequence token.
   * @param sinceSequenceToken
   *     The sequence from which to retrieve changes, all changes after this sequence will be returned
   * @param maxChanges
   *     The maximum number of changes to retrieve
   * @return
   *     The list of changes since the provided sequence token or an empty list if none occurred.
   * @throws SequenceExpiredException
   *     If the sequence token has expired
   */
  ChangeList getChanges(String sinceSequenceToken, int maxChanges) throws SequenceExpiredException;

  /**
   * Returns the newest sequence, used by clients as a starting point for getChanges.
   */
  String getCurrentSequence();
}
