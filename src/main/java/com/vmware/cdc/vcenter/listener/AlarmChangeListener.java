package com.vmware.cdc.vcenter.listener;

import com.vmware.cdc.vcenter.AlarmChange;

import java.util.Collection;

/**
 * Listener for alarm changes coming from the change log provider.
 */
public interface AlarmChangeListener {

   /**
    * Called with the alarm changes collected from the change log provider.
    */
   public void onChanges(ChangeNotifier changeNotifier, Collection<AlarmChange> alarmChanges);

   /**
    * Called when tracking alarm changes failed.
    * @see ChangeNotifier#listeners()
    */
   public void onError(ChangeNotifier changeNotifier, IllegalStateException exc);
}
