/* Stand-in for the server's change log collector binding types: a change of an alarm's state on an entity. */
package com.vmware.vim.binding.vim.cdc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class AlarmChange {

    public enum Kind {
        triggered, retriggered, acknowledged, cleared
    }

    /**
     * The overall status an alarm gives its entity.
     */
    public enum Status {
        gray, green, yellow, red
    }

    public String kind;
    public ManagedObjectReference entity;
    public ManagedObjectReference alarm;
    public Status overallStatus;
    public Calendar time;
    public Integer eventKey;
    public String acknowledgedByUser;
    public Calendar acknowledgedTime;

    public AlarmChange(String kind, ManagedObjectReference entity, ManagedObjectReference alarm,
            Status overallStatus, Calendar time, Integer eventKey, String acknowledgedByUser,
            Calendar acknowledgedTime) {
        this.kind = kind;
        this.entity = entity;
        this.alarm = alarm;
        this.overallStatus = overallStatus;
        this.time = time;
        this.eventKey = eventKey;
        this.acknowledgedByUser = acknowledgedByUser;
        this.acknowledgedTime = acknowledgedTime;
    }
}
