/*
 * Adapts the vMODL ChangeLogCollector binding stub to the internal ChangeLogCollector interface.
 * The constructor builds the stub once for a fixed managed object reference, and every later call
 * goes through it. initializeSequence and exchangeSequence turn ChangeLog enums into their value()
 * strings and rethrow InvalidArgument as IllegalArgumentException. waitForChanges calls the stub
 * and turns the binding ChangeSet into internal ResourceChange and AlarmChange lists through the
 * overloaded convertFromBinding methods. It maps InvalidArgument and RequestCanceled to
 * SequenceExpiredException and WaitForChangesCanceledException.
 */
package com.vmware.cdc.internal.vcenter.client.transport.vmomi;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.ChangeSet;
import com.vmware.cdc.internal.vcenter.exception.WaitForChangesCanceledException;
import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy that wraps and converts the vMODL service stub
 */
public final class VmomiChangeLogCollectorProxy implements ChangeLogCollector {

    private static final Logger _logger = LoggerFactory.getLogger(VmomiChangeLogCollectorProxy.class);

    private static final String CHANGE_LOG_COLLECTOR_TYPE_NAME = "CDCChangeLogCollector";
    private static final String CHANGE_LOG_COLLECTOR_MO_NAME = "ChangeLogCollector";

    /**
     * Set only in the constructor and never replaced, so all calls on this proxy share the same
     * stub and transport.
     */
    private final com.vmware.vim.binding.vim.cdc.ChangeLogCollector _stub;

    /**
     * Initializes an VMODL service stub proxy for ChangeLogCollector MO that communicates with vCenter
     * using the transport configuration of the provided serviceStubFactory.
     */
    public VmomiChangeLogCollectorProxy(VmomiServiceStubFactory vmomiServiceStubFactory) {
        assert vmomiServiceStubFactory != null;

        // The reference pairs the fixed type name with the fixed object name, so every proxy built
        // by this constructor targets the same managed object.
        ManagedObjectReference moRef =
                new ManagedObjectReference(CHANGE_LOG_COLLECTOR_TYPE_NAME, CHANGE_LOG_COLLECTOR_MO_NAME, null);

        this._stub =
                vmomiServiceStubFactory.createServiceStub(com.vmware.vim.binding.vim.cdc.ChangeLogCollector.class,
                        moRef);
    }

    @Override
    public String initializeSequence(ChangeLogCollector.ChangeLog[] changeLogs) {
        // A null array means the default set. An empty array is rejected only when assertions are
        // enabled; otherwise an empty name array is sent to the stub.
        assert changeLogs == null || changeLogs.length > 0;

        // With null input both RESOURCE and ALARM_STATUS are requested, so the sequence covers
        // inventory and alarm changes.
        ChangeLogCollector.ChangeLog[] changeLogEnums =
                changeLogs != null ? changeLogs : new ChangeLogCollector.ChangeLog[]{ChangeLogCollector.ChangeLog.RESOURCE,
                        ChangeLogCollector.ChangeLog.ALARM_STATUS};
        // The stub receives each enum's value() string, not its Java name.
        String[] changeLogNames = new String[changeLogEnums.length];
        for (int i = 0; i < changeLogEnums.length; i++) {
            changeLogNames[i] = changeLogEnums[i].value();
        }

        try {
            // An InvalidArgument fault becomes an IllegalArgumentException whose message lists the
            // names that were sent.
            return _stub.initializeSequence(changeLogNames);
        } catch (InvalidArgument e) {
            //Wrap the vMODL InvalidArgumentException in an IllegalArgumentException
            throw new IllegalArgumentException(String.format("Invalid change log names provided [%s]",
                Arrays.toString(changeLogNames)));
        }
    }

    @Override
    public String exchangeSequence(String sequenceToken, ChangeLogCollector.ChangeLog[] add, ChangeLogCollector.ChangeLog[] remove) {
        //Convert the input arrays of ChangeLog enums to arrays of String
        String[] changeLogsToAdd = null;
        // A null or empty add array is sent as null, not as an empty array, so the stub sees both
        // cases the same way. For example, add = {} gives changeLogsToAdd = null.
        if (add != null && add.length > 0) {
            changeLogsToAdd = new String[add.length];
            for (int i = 0; i < add.length; i++) {
                changeLogsToAdd[i] = add[i].value();
            }
        }
        String[] changeLogsToRemove = null;
        // The remove array follows the same rule: null or empty becomes null.
        if (remove != null && remove.length > 0) {
            changeLogsToRemove = new String[remove.length];
            for (int i = 0; i < remove.length; i++) {
                changeLogsToRemove[i] = remove[i].value();
            }
        }

        try {
            return _stub.exchangeSequence(sequenceToken, changeLogsToAdd, changeLogsToRemove);
        } catch (InvalidArgument e) {
            //Wrap the vMODL InvalidArgumentException in an IllegalArgumentException
            throw new IllegalArgumentException(String.format("Invalid change log names provided [%s, %s]",
                Arrays.toString(changeLogsToAdd), Arrays.toString(changeLogsToRemove)));
        }
    }

    @Override
    public ChangeSet waitForChanges(String sequenceToken)
            throws SequenceExpiredException, WaitForChangesCanceledException {
        try {
            com.vmware.vim.binding.vim.cdc.ChangeSet vmodlChangeSet = _stub.waitForChanges(sequenceToken);

            return convertFromBinding(vmodlChangeSet);
        } catch (InvalidArgument e) {
            //Handle the vMODL InvalidArgumentException as a regular SequenceExpiredException
            String msg = "Invalid token '{}' used, will signal SequenceExpiredException: ";
            // With debug on, the exception is the last argument, so SLF4J logs its stack trace.
            // Otherwise only the message is appended to the format text, which ends in ": ", and
            // the line is logged at warn.
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg, sequenceToken, e);
            } else {
                _logger.warn(msg + e.getMessage(), sequenceToken);
            }

            // An invalid token is reported as expired, so callers handle it the same way as any
            // expired sequence.
            throw new SequenceExpiredException(sequenceToken);
        } catch (RequestCanceled e) {
            // A canceled wait is reported separately from an expired one, keeping the token so the
            // caller knows which sequence stopped.
            throw new WaitForChangesCanceledException(sequenceToken);
        }
    }

    private ChangeSet convertFromBinding(com.vmware.vim.binding.vim.cdc.ChangeSet vmodlChangeSet) {
        List<ResourceChange> resourceChanges;
        // A null array becomes an immutable empty list, so the returned ChangeSet never holds a
        // null list. A present but empty array gives an empty ArrayList with capacity 0.
        if (vmodlChangeSet.inventoryChanges == null) {
            //If there are no inventory changes make sure we pass an empty list (use the cheapest implementation)
            resourceChanges = Collections.<ResourceChange>emptyList();
        } else {
            //If there are inventory changes then initialize a list with right capacity and add them
            resourceChanges = new ArrayList<>(vmodlChangeSet.inventoryChanges.length);
            // A change of unknown kind throws here and is not caught. It aborts the whole
            // ChangeSet conversion, and no partial result is returned.
            for (InventoryChange vmodlInventoryChange : vmodlChangeSet.inventoryChanges) {
                ResourceChange resourceChange = convertFromBinding(vmodlInventoryChange);
                resourceChanges.add(resourceChange);
            }
        }

        List<AlarmChange> alarmChanges;
        if (vmodlChangeSet.alarmChanges == null) {
            //If there are no alarm changes make sure we pass an empty list (use the cheapest implementation)
            alarmChanges = Collections.<AlarmChange>emptyList();
        } else {
            //If there are alarm changes then initialize a list with right capacity and add them
            alarmChanges = new ArrayList<>(vmodlChangeSet.alarmChanges.length);
            for (com.vmware.vim.binding.vim.cdc.AlarmChange vmodlAlarmChange : vmodlChangeSet.alarmChanges) {
                AlarmChange alarmChange = convertFromBinding(vmodlAlarmChange);
                alarmChanges.add(alarmChange);
            }
        }

        // The binding's sequence value is passed through unchanged alongside the converted lists.
        return new ChangeSet(vmodlChangeSet.sequence, resourceChanges, alarmChanges);
    }

    private ResourceChange convertFromBinding(InventoryChange vmodlInventoryChange) {
        ResourceChange.Kind kind;
        // The binding kind is a string that is matched against the binding enum constant names.
        // Any other value, null included, throws IllegalArgumentException.
        if (InventoryChange.Kind.created.name().equals(vmodlInventoryChange.kind)) {
            kind = ResourceChange.Kind.CREATE;
        } else if (InventoryChange.Kind.updated.name().equals(vmodlInventoryChange.kind)) {
            kind = ResourceChange.Kind.UPDATE;
        } else if (InventoryChange.Kind.deleted.name().equals(vmodlInventoryChange.kind)) {
            kind = ResourceChange.Kind.DELETE;
        } else {
            throw new IllegalArgumentException("Unsupported resource change kind: " + vmodlInventoryChange.kind);
        }

        ManagedObjectReference resourceId = vmodlInventoryChange.object;
        // Null or empty properties become a null list, not an empty one. A non-empty array is
        // wrapped by Arrays.asList as a fixed-size view backed by the binding array.
        List<String> properties = ArrayUtils.isEmpty(vmodlInventoryChange.properties) ?
            null : Arrays.asList(vmodlInventoryChange.properties);
        // The resource type comes from the reference itself, so an inventory change with a null
        // object fails here with NullPointerException.
        return new ResourceChange(kind, resourceId, resourceId.getType(), properties);
    }

    private AlarmChange convertFromBinding(com.vmware.vim.binding.vim.cdc.AlarmChange vmodlAlarmChange) {
        AlarmChange.Kind kind;
        //These values are reset in case it is a 'cleared' AlarmChange
        String overallStatus = vmodlAlarmChange.overallStatus.name();
        Calendar time = vmodlAlarmChange.time;
        Integer eventKey = vmodlAlarmChange.eventKey;
        String acknowledgedByUser = null;
        Calendar acknowledgedTime = null;

        if (com.vmware.vim.binding.vim.cdc.AlarmChange.Kind.triggered.name().equals(vmodlAlarmChange.kind)) {
            kind = AlarmChange.Kind.TRIGGER;
        } else if (com.vmware.vim.binding.vim.cdc.AlarmChange.Kind.retriggered.name().equals(vmodlAlarmChange.kind)) {
            kind = AlarmChange.Kind.RETRIGGER;
        } else if (com.vmware.vim.binding.vim.cdc.AlarmChange.Kind.acknowledged.name().equals(vmodlAlarmChange.kind)) {
            // Only ACKNOWLEDGE changes carry the acknowledging user and time. TRIGGER and
            // RETRIGGER keep them null.
            kind = AlarmChange.Kind.ACKNOWLEDGE;
            acknowledgedByUser = vmodlAlarmChange.acknowledgedByUser;
            acknowledgedTime = vmodlAlarmChange.acknowledgedTime;
        } else if (com.vmware.vim.binding.vim.cdc.AlarmChange.Kind.cleared.name().equals(vmodlAlarmChange.kind)) {
            // CLEAR changes drop status, time and event key, so they carry only the entity and the
            // alarm.
            kind = AlarmChange.Kind.CLEAR;
            overallStatus = null;
            time = null;
            eventKey = null;
        } else {
            throw new IllegalArgumentException("Unsupported alarm change kind: " + vmodlAlarmChange.kind);
        }

        return new AlarmChange(kind,
                vmodlAlarmChange.entity,
                vmodlAlarmChange.alarm,
                overallStatus,
                time,
                eventKey,
                acknowledgedByUser,
                acknowledgedTime);
    }

}
