/*
 * Checks a recorder's log exposed over vAPI by RemoteApiProvider, read both through the client
 * proxy and through the generated stub. Through the proxy, changes arrive as client-side change
 * events and the returned token equals the log's current sequence. An expired or malformed token
 * surfaces as SequenceExpiredException, and a provider that throws Unauthorized yields token "0"
 * with no changes. Through the stub, parent resources and null properties arrive unchanged, and an
 * asynchronous getChanges at the current sequence stays unanswered until a change is recorded,
 * then answers with it.
 */
package com.vmware.cdc.provider.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cdc.ChangeEvent.ChangeKind;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.client.transport.ChangeLogProxy;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.cdc.provider.ChangeEvent;
import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.transport.vapi.ChangeLogTypes;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unauthorized;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RemoteApiProviderTest {

    /**
     * Capacity 4, and JUnit creates a new instance for each test method, so every test starts with
     * an empty log.
     */
    private final ChangeLogRecorder _recorder = ChangeLogRecorder.forCircularChangeLog(4);

    @Test
    public void clientReadsRecordedChangesOverVapi() throws Exception {
        ChangeLog changeLog = ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(_recorder.getLog()));
        String start = changeLog.getCurrentSequence();
        _recorder.getRecorder().recordCreate("vm-1", "VirtualMachine");
        _recorder.getRecorder().recordUpdate("vm-1", "VirtualMachine", Arrays.asList("name", "memory"));
        _recorder.getRecorder().recordDelete("vm-1", "VirtualMachine");

        ChangeList changes = changeLog.getChanges(start);

        assertEquals(Arrays.asList(
                new ImmutableChangeEvent(ChangeKind.CREATE, "vm-1", "VirtualMachine"),
                new ImmutableChangeEvent(ChangeKind.UPDATE, "vm-1", "VirtualMachine", Arrays.asList("name", "memory")),
                new ImmutableChangeEvent(ChangeKind.DELETE, "vm-1", "VirtualMachine")), changes.getChanges());
        // The client's token is the provider log's own current sequence, here 3 after three
        // records.
        assertEquals(_recorder.getLog().getCurrentSequence(), changes.getSequence());
    }

    @Test
    public void expiredAndMalformedTokensAreSequenceExpired() {
        final ChangeLog changeLog = ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(_recorder.getLog()));
        final String start = changeLog.getCurrentSequence();
        for (int i = 0; i < 5; i++) {
            _recorder.getRecorder().recordCreate("vm-" + i, "VirtualMachine");
        }

        // Five records into a log of capacity 4 overwrite the entry at start.
        assertThrows(SequenceExpiredException.class, () -> changeLog.getChanges(start));
        // Read directly from the recorder's log this token raises IllegalArgumentException, but
        // over vAPI it arrives as sequence expiry.
        assertThrows(SequenceExpiredException.class, () -> changeLog.getChanges("not-a-token"));
    }

    @Test
    public void unauthorizedCallerGetsDummySequenceAndNoChanges() throws Exception {
        // The provider throws Unauthorized on every call, so no log is ever reached.
        ChangeLog changeLog = ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(context -> {
            throw new Unauthorized(Arrays.asList(new LocalizableMessage("denied", "Denied",
                    Collections.<String>emptyList())), null);
        }));

        assertEquals("0", changeLog.getCurrentSequence());
        ChangeList changes = changeLog.getChanges("0");
        // Reading from the dummy token "0" returns "0" again with an empty list, so a caller
        // polling in a loop never advances.
        assertEquals("0", changes.getSequence());
        assertTrue(changes.getChanges().isEmpty());
    }

    @Test
    public void parentResourcesReachTheGeneratedStub() {
        List<DynamicID> parents = Arrays.asList(new DynamicID("Folder", "group-1"), new DynamicID("Datacenter", "dc-1"));
        DynamicID host = new DynamicID("HostSystem", "host-1");
        _recorder.getRecorder().recordChange(ChangeEvent.ChangeKind.CREATE, host, null, parents);
        // The stub calls the generated interface directly and gets transport types instead of the
        // proxy's events.
        com.vmware.cdc.transport.vapi.ChangeLog stub = new StubFactory(RemoteApiProvider.createVapiFor(
                _recorder.getLog())).createStub(com.vmware.cdc.transport.vapi.ChangeLog.class);

        // "0" is the start of the fresh log, so the first event is the host create.
        ChangeLogTypes.ChangeEvent change = stub.getChanges("0").getChanges().get(0);

        assertEquals(ChangeLogTypes.ChangeEvent.ChangeKind.CREATE, change.getKind());
        assertEquals(host, change.getResource());
        // The create was recorded with null properties, and null is what arrives.
        assertNull(change.getProperties());
        assertEquals(parents, change.getParentResources());
    }

    @Test
    public void pendingGetChangesAnswersOnceChangesAreRecorded() throws Exception {
        com.vmware.cdc.transport.vapi.ChangeLog stub = new StubFactory(RemoteApiProvider.createVapiFor(
                _recorder.getLog())).createStub(com.vmware.cdc.transport.vapi.ChangeLog.class);
        final BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        // The call is made at the current sequence, so there is nothing to return yet.
        stub.getChanges(stub.getCurrentSequence(), new AsyncCallback<ChangeLogTypes.ChangeList>() {
            @Override
            public void onResult(ChangeLogTypes.ChangeList result) {
                outcome.add(result);
            }

            @Override
            public void onError(RuntimeException error) {
                outcome.add(error);
            }
        });
        // After 600 ms with no record the callback is still silent: the call is held rather than
        // answered with an empty list.
        Thread.sleep(600);
        assertTrue(outcome.isEmpty());

        // This record releases the pending call.
        _recorder.getRecorder().recordCreate("vm-1", "VirtualMachine");

        ChangeLogTypes.ChangeList changes = (ChangeLogTypes.ChangeList) outcome.poll(5, TimeUnit.SECONDS);
        // One record moves the log from "0" to "1".
        assertEquals("1", changes.getSequence());
        assertEquals(new DynamicID("VirtualMachine", "vm-1"), changes.getChanges().get(0).getResource());
    }
}
