/*
 * Immutable value that describes one alarm event on a resource: a kind (trigger, retrigger,
 * acknowledge or clear), the resource and alarm objects, and optional status, time, event key and
 * acknowledgement details. The constructor requires kind, resource and alarm and accepts null for
 * the rest. equals and hashCode use all eight fields and treat two nulls as equal, so instances
 * can serve as set members or map keys.
 */
package com.vmware.cdc.vcenter;

import java.util.Calendar;

import org.apache.commons.lang.Validate;

public final class AlarmChange {

    public static enum Kind {
        TRIGGER, RETRIGGER, ACKNOWLEDGE, CLEAR,
    }

    private final Kind _kind;
    private final Object _resource;
    private final Object _alarm;
    private final String _overallStatus;
    private final Calendar _time;
    private final Integer _eventKey;
    private final String _acknowledgedByUser;
    private final Calendar _acknowledgedTime;
    
    /**
     * Throws IllegalArgumentException when kind, resource or alarm is null. The Calendar arguments
     * are stored as passed, so later changes made to them by the caller appear in the getters,
     * equals and hashCode.
     */
    public AlarmChange(Kind kind, Object resource, Object alarm, String overallStatus, Calendar time, 
                       Integer eventKey, String acknowledgedByUser, Calendar acknowledgedTime) {
        Validate.notNull(kind);
        Validate.notNull(resource);
        Validate.notNull(alarm);
        _kind = kind;
        _resource = resource;
        _alarm = alarm;
        _overallStatus = overallStatus;
        _time = time;
        _eventKey = eventKey;
        _acknowledgedByUser = acknowledgedByUser;
        _acknowledgedTime = acknowledgedTime;
    }

    public Kind getKind() {
        return _kind;
    }

    public Object getResource() {
        return _resource;
    }

    public Object getAlarm() {
        return _alarm;
    }

    public String getOverallStatus() {
        return _overallStatus;
    }
    
    public Calendar getTime() {
        return _time;
    }
    
    public Integer getEventKey() {
        return _eventKey;
    }
    
    public String getAcknowledgedByUser() {
        return _acknowledgedByUser;
    }
    
    public Calendar getAcknowledgedTime() {
        return _acknowledgedTime;
    }

    @Override
    public int hashCode() {
        // Starts at 23 and, for each field, multiplies by 31 and adds that field's hash, with a
        // null optional field adding 0; this uses the same eight fields as equals.
        int hash = 23;
        hash = 31*hash + _kind.hashCode();
        hash = 31*hash + _resource.hashCode();
        hash = 31*hash + _alarm.hashCode();
        hash = 31*hash + (_overallStatus != null ? _overallStatus.hashCode(): 0);
        hash = 31 * hash + (_time != null ? _time.hashCode() : 0);
        hash = 31 * hash + (_eventKey != null ? _eventKey.hashCode() : 0);
        hash = 31 * hash + (_acknowledgedByUser != null ? _acknowledgedByUser.hashCode() : 0);
        hash = 31 * hash + (_acknowledgedTime != null ? _acknowledgedTime.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AlarmChange))
            return false;
        AlarmChange other = (AlarmChange) obj;
        // The optional fields are compared first with null-safe checks; the three required fields
        // can be compared directly because the constructor ensures they are non-null.
        if (_overallStatus == null ? other._overallStatus != null : !_overallStatus.equals(other._overallStatus))
            return false;
        if (_time == null ? other._time != null : !_time.equals(other._time))
            return false;
        if (_eventKey == null ? other._eventKey != null : !_eventKey.equals(other._eventKey))
            return false;
        if (_acknowledgedByUser== null ? other._acknowledgedByUser != null : !_acknowledgedByUser.equals(other._acknowledgedByUser))
            return false;
        if (_acknowledgedTime == null ? other._acknowledgedTime != null : !_acknowledgedTime.equals(other._acknowledgedTime))
            return false;
        return _kind.equals(other._kind) && _resource.equals(other._resource)
                && _alarm.equals(other._alarm);
    }

    @Override
    public String toString() {
        // Null optional fields are left out entirely instead of being printed as "null".
        return "AlarmChange [" + "_kind=" + _kind + ", _resource=" + _resource + ", _alarm=" + _alarm + (_overallStatus != null ?  ", _overallStatus=" + _overallStatus : "")
                + (_time != null ? ",_time=" + _time : "")
                + (_eventKey != null ? ", _eventKey=" + _eventKey : "")
                + (_acknowledgedByUser != null ? ", _acknowledgedByUser=" + _acknowledgedByUser : "")
                + (_acknowledgedTime != null ? ", _acknowledgedTime=" + _acknowledgedTime : "") + "]"
                ;
    }
}
