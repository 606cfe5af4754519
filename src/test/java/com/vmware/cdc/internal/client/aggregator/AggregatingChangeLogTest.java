/*
 * Checks a change log that merges two vAPI-backed logs, one for hosts and one for virtual
 * machines, under one token made of each log's sequence joined by '|' in list order. Changes come
 * back grouped by log, hosts first. A log that fails while the token is created gets an empty slot
 * and is read from its current position once it can be reached again. A log that fails during
 * getChanges keeps its old position in the returned token, so its changes are read on a later
 * call.
 */
package com.vmware.cdc.internal.client.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.client.transport.ChangeLogProxy;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.provider.transport.RemoteApiProvider;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class AggregatingChangeLogTest {

    private final ChangeLogRecorder _hosts = ChangeLogRecorder.forCircularChangeLog(16);
    private final ChangeLogRecorder _vms = ChangeLogRecorder.forCircularChangeLog(16);
    /** While set, every call to the log of virtual machines fails on the provider's side. */
    private final AtomicBoolean _vmsFailing = new AtomicBoolean();
    /**
     * The VM provider checks _vmsFailing on each call, so a test can switch failures on and off
     * between reads.
     */
    private final ChangeLog _aggregate = new AggregatingChangeLog(Arrays.asList(
            ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(_hosts.getLog())),
            ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(context -> {
                if (_vmsFailing.get()) {
                    throw new IllegalStateException("provider down");
                }
                return _vms.getLog();
            }))), 1000);

    @Test
    public void mergesTheChangesOfAllLogsUnderOneToken() throws Exception {
        String start = _aggregate.getCurrentSequence();
        // Both circular logs start at 0, which gives "0|0".
        assertEquals("0|0", start);
        _hosts.getRecorder().recordCreate("host-1", "HostSystem");
        _vms.getRecorder().recordCreate("vm-1", "VirtualMachine");
        _vms.getRecorder().recordDelete("vm-1", "VirtualMachine");

        ChangeList changes = _aggregate.getChanges(start);

        // The host log went from 0 to 1 with one record, and the VM log from 0 to 2 with a create
        // and a delete, which gives "1|2".
        assertEquals("1|2", changes.getSequence());
        assertEquals(Arrays.<ChangeEvent>asList(
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.CREATE, "host-1", "HostSystem"),
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.CREATE, "vm-1", "VirtualMachine"),
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.DELETE, "vm-1", "VirtualMachine")),
                changes.getChanges());
    }

    @Test
    public void failingLogKeepsItsSlotOrGetsABaselineLater() throws Exception {
        _vms.getRecorder().recordCreate("vm-0", "VirtualMachine");
        _vmsFailing.set(true);
        String start = _aggregate.getCurrentSequence();
        // The VM slot is left empty because the VM log could not be read.
        assertEquals("0|", start);

        _vmsFailing.set(false);
        _hosts.getRecorder().recordCreate("host-1", "HostSystem");
        ChangeList baseline = _aggregate.getChanges(start);
        assertEquals("1|1", baseline.getSequence());
        // The empty slot is filled with the VM log's current sequence 1, past vm-0, so only host-1
        // is returned.
        assertEquals(1, baseline.getChanges().size());

        _vms.getRecorder().recordCreate("vm-1", "VirtualMachine");
        _hosts.getRecorder().recordCreate("host-2", "HostSystem");
        _vmsFailing.set(true);
        ChangeList kept = _aggregate.getChanges(baseline.getSequence());
        // The VM read fails, so its slot stays at 1 while the host slot moves to 2, and vm-1
        // remains unread.
        assertEquals("2|1", kept.getSequence());
        assertEquals("host-2", kept.getChanges().get(0).getResource());

        _vmsFailing.set(false);
        _hosts.getRecorder().recordCreate("host-3", "HostSystem");
        ChangeList caughtUp = _aggregate.getChanges(kept.getSequence());
        assertEquals("3|2", caughtUp.getSequence());
        // The VM log is read from 1 again and yields vm-1 after host-3, because host changes come
        // first.
        assertEquals("vm-1", caughtUp.getChanges().get(1).getResource());
    }

    @Test
    public void tokenForAnotherNumberOfLogsIsRefused() {
        // Three slots for two logs is refused rather than read.
        assertThrows(IllegalArgumentException.class, () -> _aggregate.getChanges("0|0|0"));
    }
}
