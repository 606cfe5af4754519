/*
 * Checks a change log proxy built over VMOMI against the test server's collector. Inventory
 * changes added after the current token are read back as change events, the returned token
 * continues reading from where the last read ended, and an unreadable token raises
 * SequenceExpiredException.
 */
package com.vmware.cdc.client.transport;

import static com.vmware.cdc.TestServer.vm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.TestServer;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.vim.binding.vim.cdc.AlarmChange;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.util.Arrays;

import org.junit.Test;

public class ChangeLogProxyVmomiTest {

    private final TestServer _server = new TestServer();
    /**
     * A new test server and proxy are built for each test method, so every test starts from an
     * empty collector.
     */
    private final ChangeLog _changeLog = ChangeLogProxy.forVmomiProvider(new VmodlContext(), _server.client);

    @Test
    public void readsTheServersInventoryChanges() throws Exception {
        String start = _changeLog.getCurrentSequence();
        _server.addInventoryChange("created", "vm-1");
        _server.addInventoryChange("updated", "vm-1", "name", "config");
        _server.addInventoryChange("moved", "vm-1");
        _server.collector.addAlarmChange(new AlarmChange("triggered", vm("vm-1"), vm("alarm-1"),
                AlarmChange.Status.red, null, 1, null, null));
        _server.addInventoryChange("deleted", "vm-1");

        ChangeList changes = _changeLog.getChanges(start);

        // Five changes were added but only three events are expected: the "moved" change and the
        // alarm change produce none, and the update keeps its two properties.
        assertEquals(Arrays.<ChangeEvent>asList(
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.CREATE, vm("vm-1"), "VirtualMachine"),
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.UPDATE, vm("vm-1"), "VirtualMachine",
                        Arrays.asList("name", "config")),
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.DELETE, vm("vm-1"), "VirtualMachine")),
                changes.getChanges());
        _server.addInventoryChange("created", "vm-2");
        // Reading from the returned token yields only the change added after it, so the first
        // event is for vm-2.
        assertEquals(vm("vm-2"), _changeLog.getChanges(changes.getSequence()).getChanges().get(0).getResource());
    }

    @Test
    public void unreadableTokenIsSequenceExpired() {
        // A token that the server cannot parse surfaces as sequence expiry, not as an argument
        // error.
        assertThrows(SequenceExpiredException.class, () -> _changeLog.getChanges("not-a-token"));
    }
}
