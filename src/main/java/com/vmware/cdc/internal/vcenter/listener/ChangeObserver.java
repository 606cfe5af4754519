/*
 * Fans out each polled ChangeSet to at most one resource listener and one alarm listener taken
 * from a ListenerSpec, and reports fatal polling errors to them. The constructor fixes both
 * listeners and, from which of them are present, works out the change logs to subscribe to;
 * ChangeStream reads these through getSubscribedChangeLogs before polling. notifyForChanges hands
 * resource changes first, then alarm changes, each to its own listener. A RuntimeException from a
 * listener is logged and swallowed, so one failing listener neither stops the other from being
 * notified nor ends polling.
 */
package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector.ChangeLog;
import com.vmware.cdc.internal.vcenter.ChangeSet;
import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.cdc.vcenter.listener.AlarmChangeListener;
import com.vmware.cdc.vcenter.listener.ChangeNotifier;
import com.vmware.cdc.vcenter.listener.ResourceChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes and notifies the ResourceChangeListener and AlarmChangeListener that are provided when commiting a ListenerSpec.
 */
final class ChangeObserver {

    private static final Logger _logger = LoggerFactory.getLogger(ChangeObserver.class);

    private final ResourceChangeListener _resourceChangeListener;
    private final AlarmChangeListener _alarmChangeListener;
    /**
     * Holds RESOURCE before ALARM_STATUS when both are present; this array is what the collector's
     * sequence is initialized for.
     */
    private final ChangeLog[] _subscribedChangeLogs;

    ChangeObserver(ListenerSpec listenerSpec) {
        assert listenerSpec != null;
        // With assertions enabled, at least one listener is required, since with none there would
        // be no change log to subscribe to.
        assert (listenerSpec.getResourceChangeListenerToAdd() != null || listenerSpec.getAlarmChangeListenerToAdd() != null) :
            "No change listeners provided";

        _resourceChangeListener = listenerSpec.getResourceChangeListenerToAdd();
        _alarmChangeListener = listenerSpec.getAlarmChangeListenerToAdd();
        // Derived once from the two listeners, so, for example, a spec with only an alarm listener
        // yields [ALARM_STATUS].
        _subscribedChangeLogs = calculateSubscribedChangeLogs(_resourceChangeListener, _alarmChangeListener);
    }

    ChangeLog[] getSubscribedChangeLogs() {
        // Returns the internal array itself rather than a copy.
        return _subscribedChangeLogs;
    }

    void notifyForChanges(ChangeNotifier changeNotifier, ChangeSet changeSet) {
        assert changeNotifier != null;
        assert changeSet != null;

        // Resources go first, but each helper catches its own listener's RuntimeException, so a
        // failing resource listener still lets the alarm listener run.
        notifyForResourceChanges(changeNotifier, changeSet.getResourceChanges());
        notifyForAlarmChanges(changeNotifier, changeSet.getAlarmChanges());
    }
    
    void notifyFatalError(ChangeNotifier changeNotifier, IllegalStateException error) {
        assert changeNotifier != null;
        assert error != null;

        // Each listener gets onError separately; a RuntimeException from one is logged and the
        // other is still told, while Errors propagate to the caller.
        if (_resourceChangeListener != null) {
            try {
                _resourceChangeListener.onError(changeNotifier, error);
            } catch (RuntimeException e) {
                _logger.error("Error while notifying '{}' for error: {}", _resourceChangeListener, e);
            }
        }
        if (_alarmChangeListener != null) {
            try {
                _alarmChangeListener.onError(changeNotifier, error);
            } catch (RuntimeException e) {
                _logger.error("Error while notifying '{}' for error: {}", _alarmChangeListener, e);
            }
        }
    }

    private void notifyForResourceChanges(ChangeNotifier changeNotifier, Collection<ResourceChange> resourceChanges) {
        assert changeNotifier != null;
        assert resourceChanges != null;

        // A missing listener drops changes of this kind, and an empty collection is never
        // delivered, so onChanges is never called with no changes.
        if (_resourceChangeListener == null || resourceChanges.isEmpty()) {
            return;
        }
        try {
            _logger.trace("Notifying listener '{}' for resource changes: {}", _resourceChangeListener, resourceChanges);
            _resourceChangeListener.onChanges(changeNotifier, resourceChanges);
            _logger.trace("Notified listener '{}' for resource changes.", _resourceChangeListener);
        } catch (RuntimeException e) {
            // Swallowed so polling goes on; the caller has already advanced its sequence token, so
            // these changes are not fetched again.
            _logger.error("Error while notifying '{}' for resource changes: {}", _resourceChangeListener, e);
        }
    }

    private void notifyForAlarmChanges(ChangeNotifier changeNotifier, Collection<AlarmChange> alarmChanges) {
        assert changeNotifier != null;
        assert alarmChanges != null;

        // Same rule as for resource changes: no listener or no alarm changes means no call.
        if (_alarmChangeListener == null || alarmChanges.isEmpty()) {
            return;
        }
        try {
            _logger.trace("Notifying listener '{}' for alarm state changes: {}", _alarmChangeListener, alarmChanges);
            _alarmChangeListener.onChanges(changeNotifier, alarmChanges);
            _logger.trace("Notified listener '{}' for alarm state changes.", _alarmChangeListener);
        } catch (RuntimeException e) {
            _logger.error("Error while notifying '{}' for alarm state changes: {}", _alarmChangeListener, e);
        }
    }

    /**
     * For example, two non-null listeners give [RESOURCE, ALARM_STATUS] and a null resource
     * listener gives [ALARM_STATUS].
     */
    private static ChangeLog[] calculateSubscribedChangeLogs(ResourceChangeListener resourceChangeListener, AlarmChangeListener alarmChangeListener) {
        final List<ChangeLog> subscribedChangeLogs = new ArrayList<ChangeLog>();
        if (resourceChangeListener != null) {
            subscribedChangeLogs.add(ChangeLog.RESOURCE);
        }
        if (alarmChangeListener != null) {
            subscribedChangeLogs.add(ChangeLog.ALARM_STATUS);
        }
        return subscribedChangeLogs.toArray(new ChangeLog[subscribedChangeLogs.size()]);
    }

}
