package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector.ChangeLog;
import com.vmware.cdc.vcenter.listener.AlarmChangeListener;
import com.vmware.cdc.vcenter.listener.ResourceChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>ListenerSpec is a value object that can be passed by {@link ChangeNotifier}s to inform a 
 * {@link ChangeDemultiplexer} about changes of listeners.</p>
 * <p>The ListenerSpec has all {@link ResourceChangeListener}s / {@link AlarmChangeListener}s that are new 
 * (to be added that are not there yet), and all that are not longer there (to be removed).</p>
 * <p>The class is immutable.</p>
 */
public final class ListenerSpec {
   
   private final ResourceChangeListener _resourceListenerToAdd;
   private final ResourceChangeListener _resourceListenerToRemove;
   private final AlarmChangeListener _alarmListenerToAdd;
   private final AlarmChangeListener _alarmListenerToRemove;
   
   public ListenerSpec(
         ResourceChangeListener resourceListenerToAdd,
         ResourceChangeListener resourceListenerToRemove,
         AlarmChangeListener alarmListenerToAdd,
         AlarmChangeListener alarmListenerToRemove) {

      // At least one listener must be given; any of the four may be null and null means no change
      // for that kind.
      assert resourceListenerToAdd != null 
            || alarmListenerToAdd != null
            || resourceListenerToRemove != null 
            || alarmListenerToRemove != null
            : "No change listeners provided";
      
      _resourceListenerToAdd = resourceListenerToAdd;
      _resourceListenerToRemove = resourceListenerToRemove;
      _alarmListenerToAdd = alarmListenerToAdd;
      _alarmListenerToRemove = alarmListenerToRemove;
   }
   
   ResourceChangeListener getResourceChangeListenerToAdd() {
      return _resourceListenerToAdd;
   }
   
   ResourceChangeListener getResourceChangeListenerToRemove() {
      return _resourceListenerToRemove;
   }
   
   AlarmChangeListener getAlarmChangeListenerToAdd() {
      return _alarmListenerToAdd;
   }
   
   AlarmChangeListener getAlarmChangeListenerToRemove() {
      return _alarmListenerToRemove;
   }
   
   /**
    * Maps each listener to add onto its change log; the result may be empty, holds at most
    * RESOURCE then ALARM_STATUS, and never contains duplicates.
    */
   ChangeLog[] getChangeLogsToAdd() {
      
      List<ChangeLog> changeLogs = new ArrayList<ChangeLog>();
      
      if (_resourceListenerToAdd != null) {
         changeLogs.add(ChangeLog.RESOURCE);
      }
      
      if (_alarmListenerToAdd != null) {
         changeLogs.add(ChangeLog.ALARM_STATUS);
      }
      
      return changeLogs.toArray(new ChangeLog[changeLogs.size()]);
   }
   
   /**
    * Same mapping as getChangeLogsToAdd for the listeners being removed; both arrays are passed to
    * exchangeSequence together.
    */
   ChangeLog[] getChangeLogsToRemove() {
      
      List<ChangeLog> changeLogs = new ArrayList<ChangeLog>();
      
      if (_resourceListenerToRemove != null) {
         changeLogs.add(ChangeLog.RESOURCE);
      }
      
      if (_alarmListenerToRemove != null) {
         changeLogs.add(ChangeLog.ALARM_STATUS);
      }
      
      return changeLogs.toArray(new ChangeLog[changeLogs.size()]);
   }
}
