/*
 * Contract for a change-log collector. initializeSequence starts a token for chosen logs,
 * exchangeSequence changes the logs bound to a token, and waitForChanges returns a ChangeSet after
 * a token or signals expiry or cancellation.
 */
package com.vmware.cdc.internal.vcenter;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.vcenter.exception.WaitForChangesCanceledException;

public interface ChangeLogCollector {

   public String initializeSequence(ChangeLog[] changeLogs);

   public String exchangeSequence(String sequenceToken, ChangeLog[] add, ChangeLog[] remove);

   public ChangeSet waitForChanges(String sequenceToken)
      throws SequenceExpiredException, WaitForChangesCanceledException;

   public enum ChangeLog {

      /**
       * Each constant carries the string the collector uses for that log, read back through
       * value().
       */
      RESOURCE("inventory"),
      ALARM_STATUS("alarmStatus");

      private final String _value;

      private ChangeLog(String value) {
         assert value != null;
         this._value = value;
      }

      public String value() {
         return this._value;
      }

   }

}
