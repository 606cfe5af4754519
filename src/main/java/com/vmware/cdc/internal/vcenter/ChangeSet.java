/*
 * Value object holding a sequence token together with the resource and alarm changes reported
 * after it. Callers get read-only list views.
 */
package com.vmware.cdc.internal.vcenter;

import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ChangeSet {

   private final String _sequenceToken;
   private final List<ResourceChange> _resourceChanges;
   private final List<AlarmChange> _alarmChanges;

   public ChangeSet(String sequenceToken,
                    List<ResourceChange> resourceChanges,
                    List<AlarmChange> alarmChanges)
   {
      // These checks run only when assertions are enabled, so null can otherwise be stored.
      assert sequenceToken != null;
      assert resourceChanges != null;
      assert alarmChanges != null;

      _sequenceToken = sequenceToken;
      // The lists are wrapped, not copied, so later changes to the caller's lists show through
      // these views.
      _resourceChanges = Collections.unmodifiableList(resourceChanges);
      _alarmChanges = Collections.unmodifiableList(alarmChanges);
   }


   public String getSequence() {
      return this._sequenceToken;
   }


   public List<ResourceChange> getResourceChanges() {
      return this._resourceChanges;
   }


   public List<AlarmChange> getAlarmChanges() {
      return this._alarmChanges;
   }


   @Override
   public String toString() {
      // Output starts with the class name, then @, then the identity hash in hex, followed by the
      // fields. Resource changes are joined with ",\n   " and alarm changes with "\n   ".
      return new StringBuilder(getClass().getName())
         .append("@")
         .append(Integer.toHexString(System.identityHashCode(this)))
         .append("[\n")
         .append("   _sequenceToken = ").append(_sequenceToken).append(",\n   ")
         .append("   _resourceChanges = ")
         .append(StringUtils.join(_resourceChanges, ",\n   "))
         .append("   _alarmChanges = ")
         .append(StringUtils.join(_alarmChanges, "\n   "))
         .append("\n]").toString();
   }

}
