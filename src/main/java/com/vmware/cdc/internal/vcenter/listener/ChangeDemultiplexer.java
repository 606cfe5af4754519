package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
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
 * {@link ChangeSet} demultiplexer that is responsible for notifying the
 * provided change listeners accordingly - for resource changes,
 * alarm changes or both.
 */
final class ChangeDemultiplexer {

    private static final Logger _logger = LoggerFactory.getLogger(ChangeDemultiplexer.class);

    private final ChangeNotifier _changeNotifier;
    private final ResourceChangeListener _resourceChangeListener;
    private final AlarmChangeListener _alarmChangeListener;

    ChangeDemultiplexer(ChangeNotifier changeNotifier, ListenerSpec listenerSpec) {
        // Initial subscription may only add listeners; at least one must be given, as asserted by
        // the private constructor.
        this(changeNotifier, listenerSpec.getResourceChangeListenerToAdd(),
                listenerSpec.getAlarmChangeListenerToAdd());
        // The checks run after the delegated constructor, so a spec with removals fails with
        // IllegalArgumentException before the instance is used.
        if (listenerSpec.getResourceChangeListenerToRemove() != null) {
            throw new IllegalArgumentException(
                    "Not possible to remove a ResourceChangeListener " +
                            "during initial subscription.");
        }
        if (listenerSpec.getAlarmChangeListenerToRemove() != null) {
            throw new IllegalArgumentException(
                    "Not possible to remove an AlarmChangeListener " +
                            "during initial subscription.");
        }
    }

    /**
     * Instances are immutable; listener changes always produce a new demultiplexer via
     * exchangeDemultiplexer.
     */
    private ChangeDemultiplexer(ChangeNotifier changeNotifier,
                                ResourceChangeListener resourceChangeListener,
                                AlarmChangeListener alarmChangeListener) {
        assert changeNotifier != null;
        assert resourceChangeListener != null ||
                alarmChangeListener != null : "Should provide at least one change listener";
        this._changeNotifier = changeNotifier;
        this._resourceChangeListener = resourceChangeListener;
        this._alarmChangeListener = alarmChangeListener;
    }

    /**
     * Notifies the subscribed change listeners for the provided {@link ChangeSet}.
     */
    void notifyForChanges(ChangeSet changeSet) {
        // Resource listeners are always notified before alarm listeners for the same change set.
        assert changeSet != null;

        // Determine the resource changes which need to be notified
        notifyForResourceChanges(changeSet.getResourceChanges());

        // Determine the alarm changes which need to be notified
        notifyForAlarmChanges(changeSet.getAlarmChanges());
    }

    /**
     * Notifies the subscribed listener that a processing fatal error has happened
     * @param error - The IllegalStateException which is interpreted as an error
     */
    void notifyFatalError(IllegalStateException error) {
        assert error != null;

        // Each listener is notified independently, so a failure in one does not stop the other
        // from hearing about the error.
        if (_resourceChangeListener != null) {
            try {
                _resourceChangeListener.onError(this._changeNotifier, error);
            } catch (RuntimeException e) {
                _logger.error("Error while notifying '{}' for error: {}", _resourceChangeListener, e);
            }
        }

        if (_alarmChangeListener != null) {
            try {
                _alarmChangeListener.onError(this._changeNotifier, error);
            } catch (RuntimeException e) {
                _logger.error("Error while notifying '{}' for error: {}", _alarmChangeListener, e);
            }
        }
    }

    /**
     * Based on the provided {@link ListenerSpec} creates a new ChangeDemultiplexer
     * for the provided ChangeNotifier
     */
    ChangeDemultiplexer exchangeDemultiplexer(ListenerSpec listenerSpec) {
        assert listenerSpec != null;

        // Start from the current listeners and apply the spec to local copies; this instance is
        // never modified.
        ResourceChangeListener resourceChangeListener = this._resourceChangeListener;
        AlarmChangeListener alarmChangeListener = this._alarmChangeListener;

        //Check the resource listener specification first
        ResourceChangeListener resourceChangeListenerToAdd = listenerSpec.getResourceChangeListenerToAdd();
        ResourceChangeListener resourceChangeListenerToRemove = listenerSpec.getResourceChangeListenerToRemove();
        assert (resourceChangeListenerToAdd == null || resourceChangeListenerToRemove == null) :
                "Not possible to both add and remove a ResourceChangeListener";

        if (resourceChangeListenerToRemove != null) {
            // Removal requires an equal listener to be the one registered; removing an
            // unregistered one fails instead of being ignored.
            if (resourceChangeListenerToRemove.equals(resourceChangeListener)) {
                //Ok the listener to remove is the current one for the updated ChangeNotifier
                //Remove by setting the resourceChangeListener as null
                resourceChangeListener = null;
            } else {
                throw new IllegalArgumentException("Trying to remove a ResourceChangeListener " +
                        "which is not previously registered.");
            }
        } else if (resourceChangeListenerToAdd != null) {
            // Only one listener per kind is held, so adding when one is already present is
            // rejected rather than replacing it.
            if (resourceChangeListener == null) {
                resourceChangeListener = resourceChangeListenerToAdd;
            } else {
                throw new IllegalArgumentException("Only one ResourceChangeListener allowed to be added.");
            }
        }

        //Check the alarm listener specification next
        //The logic is the same as the logic above for ResourceChangeListener-s
        AlarmChangeListener alarmChangeListenerToAdd = listenerSpec.getAlarmChangeListenerToAdd();
        AlarmChangeListener alarmChangeListenerToRemove = listenerSpec.getAlarmChangeListenerToRemove();
        assert (alarmChangeListenerToAdd == null || alarmChangeListenerToRemove == null) :
                "Not possible to both add and remove an AlarmChangeListener";

        if (alarmChangeListenerToRemove != null) {
            if (alarmChangeListenerToRemove.equals(alarmChangeListener)) {
                alarmChangeListener = null;
            } else {
                throw new IllegalArgumentException("Trying to remove an AlarmChangeListener " +
                        "which is not previously registered.");
            }
        } else if (alarmChangeListenerToAdd != null) {
            if (alarmChangeListener == null) {
                alarmChangeListener = alarmChangeListenerToAdd;
            } else {
                throw new IllegalArgumentException("Only one AlarmChangeListener allowed to be added.");
            }
        }

        // Removing the last listener is refused; the notifier has to be closed instead.
        if (resourceChangeListener == null && alarmChangeListener == null) {
            //If there will be no remaining listeners then the ChangeNotifier should be closed
            throw new IllegalArgumentException("Should close the ChangeNotifier instead of removing all listeners.");
        } else {
            //Create the new ChangeDemultiplexer for the same ChangeNotifier
            return new ChangeDemultiplexer(this._changeNotifier, resourceChangeListener, alarmChangeListener);
        }
    }

    /**
     * Gets the ChangeLogs which need to be subscribed to
     * based on the {@link ChangeNotifier.Listener}-s that are subscribed
     */
    ChangeLogCollector.ChangeLog[] getSubscribedChangeLogs() {
        //Determine which ChangeLogs have to be listened to based on the Listener-s available
        List<ChangeLogCollector.ChangeLog> subscribedChangeLogs = new ArrayList<>();

        if (this._resourceChangeListener != null) {
            subscribedChangeLogs.add(ChangeLogCollector.ChangeLog.RESOURCE);
        }

        if (this._alarmChangeListener != null) {
            subscribedChangeLogs.add(ChangeLogCollector.ChangeLog.ALARM_STATUS);
        }

        return subscribedChangeLogs.toArray(new ChangeLogCollector.ChangeLog[subscribedChangeLogs.size()]);
    }

    private void notifyForResourceChanges(Collection<ResourceChange> resourceChanges) {
        assert resourceChanges != null;
        // Listeners are not called for empty change lists, so an all-empty change set triggers no
        // callbacks.
        if (this._resourceChangeListener == null || resourceChanges.isEmpty()) {
            return;
        }

        try {
            _logger.trace("Notifying listener '{}' for resource changes: {}",
                    this._resourceChangeListener, resourceChanges);
            this._resourceChangeListener.onChanges(this._changeNotifier, resourceChanges);
            _logger.trace("Notified listener '{}' for resource changes.", this._resourceChangeListener);
        } catch (RuntimeException e) {
            // Errors in a listener are logged and do not break the notification flow
            _logger.error("Error while notifying '{}' for resource changes: {}",
                    this._resourceChangeListener, e);
        }
    }

    private void notifyForAlarmChanges(Collection<AlarmChange> alarmChanges) {
        assert alarmChanges != null;
        if (this._alarmChangeListener == null || alarmChanges.isEmpty()) {
            return;
        }

        try {
            _logger.trace("Notifying listener '{}' for alarm state changes: {}",
                    this._alarmChangeListener, alarmChanges);
            _alarmChangeListener.onChanges(this._changeNotifier, alarmChanges);
            _logger.trace("Notified listener '{}' for alarm state changes.", this._alarmChangeListener);
        } catch (RuntimeException e) {
            // As with resource listeners, a failing alarm listener is only logged and does not
            // stop processing.
            _logger.error("Error while notifying '{}' for alarm state changes: {}",
                    this._alarmChangeListener, e);
        }
    }

}
