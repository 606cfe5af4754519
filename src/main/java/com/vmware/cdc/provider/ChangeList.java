/*
 * Pairs a sequence string with the change events read from a change log.
 */
package com.vmware.cdc.provider;

import java.util.List;

public interface ChangeList {
  String getSequence();

  /**
   * An empty list keeps a polling getChanges request pending until its poll limit.
   */
  List<ChangeEvent> getChanges();
}
