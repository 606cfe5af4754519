/*
 * Checks the circular change log recorder. Events come back in recording order with their kind,
 * resource, properties and parent resources. Reads are paged by a maximum count, and each page's
 * token resumes where that page stopped. Tokens are rejected once overwritten, when beyond the
 * log, or when malformed, and the capacity must be a power of two.
 */
package com.vmware.cdc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.provider.ChangeEvent.ChangeKind;
import com.vmware.vapi.std.DynamicID;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChangeLogRecorderTest {

    @Test
    public void readsRecordedChangesInOrderBySequence() throws Exception {
        ChangeLogRecorder changeLogRecorder = ChangeLogRecorder.forCircularChangeLog(8);
        ChangeRecorder recorder = changeLogRecorder.getRecorder();
        ChangeLog log = changeLogRecorder.getLog();
        String start = log.getCurrentSequence();
        List<DynamicID> parents = Arrays.asList(new DynamicID("Folder", "group-1"));

        recorder.recordCreate("vm-1", "VirtualMachine");
        recorder.recordUpdate("vm-1", "VirtualMachine", Arrays.asList("name"));
        recorder.recordUpdate("vm-2", "VirtualMachine");
        recorder.recordDelete("vm-1", "VirtualMachine");
        recorder.recordChange(ChangeKind.UPDATE, new DynamicID("HostSystem", "host-1"), Arrays.asList("state"), parents);

        // Five events were recorded and the limit is 3, so this page stops after the update of
        // vm-2 and its token points at the delete.
        ChangeList first = log.getChanges(start, 3);
        assertEquals(3, first.getChanges().size());
        assertChange(first.getChanges().get(0), ChangeKind.CREATE, new DynamicID("VirtualMachine", "vm-1"), null);
        assertChange(first.getChanges().get(1), ChangeKind.UPDATE, new DynamicID("VirtualMachine", "vm-1"),
                Arrays.asList("name"));
        assertChange(first.getChanges().get(2), ChangeKind.UPDATE, new DynamicID("VirtualMachine", "vm-2"), null);

        // The limit of 10 exceeds the two remaining events, so both come back and the token equals
        // the current sequence.
        ChangeList rest = log.getChanges(first.getSequence(), 10);
        assertEquals(2, rest.getChanges().size());
        assertChange(rest.getChanges().get(0), ChangeKind.DELETE, new DynamicID("VirtualMachine", "vm-1"), null);
        assertChange(rest.getChanges().get(1), ChangeKind.UPDATE, new DynamicID("HostSystem", "host-1"),
                Arrays.asList("state"));
        assertEquals(parents, rest.getChanges().get(1).getParentResources());
        assertEquals(log.getCurrentSequence(), rest.getSequence());
        // Reading at the current sequence gives an empty list rather than an error.
        assertTrue(log.getChanges(rest.getSequence(), 10).getChanges().isEmpty());
    }

    @Test
    public void overwrittenOrNeverIssuedTokensExpire() throws Exception {
        ChangeLogRecorder changeLogRecorder = ChangeLogRecorder.forCircularChangeLog(4);
        final ChangeLog log = changeLogRecorder.getLog();
        final String start = log.getCurrentSequence();
        // Four creates fill a log of capacity 4 exactly, so start can still be read, as the next
        // line checks.
        for (int i = 0; i < 4; i++) {
            changeLogRecorder.getRecorder().recordCreate("vm-" + i, "VirtualMachine");
        }
        assertEquals(4, log.getChanges(start, 10).getChanges().size());

        // The fifth create overwrites the oldest entry, so start (0) is now expired.
        changeLogRecorder.getRecorder().recordCreate("vm-4", "VirtualMachine");
        assertThrows(SequenceExpiredException.class, () -> log.getChanges(start, 10));
        // The current sequence is 5, so "6" lies beyond the log and is also reported as expired.
        assertThrows(SequenceExpiredException.class, () -> log.getChanges("6", 10));
        // Negative and non-numeric tokens raise IllegalArgumentException instead of expiry.
        assertThrows(IllegalArgumentException.class, () -> log.getChanges("-1", 10));
        assertThrows(IllegalArgumentException.class, () -> log.getChanges("not-a-token", 10));
    }

    @Test
    public void sizeMustBeAPowerOfTwo() {
        // 6 is not a power of two; 4, 8, 16 and 64 are accepted elsewhere.
        assertThrows(IllegalArgumentException.class, () -> ChangeLogRecorder.forCircularChangeLog(6));
    }

    /**
     * properties is null for an event recorded without a property list.
     */
    private static void assertChange(ChangeEvent change, ChangeKind kind, DynamicID resource, List<String> properties) {
        assertEquals(kind, change.getKind());
        assertEquals(resource, change.getResource());
        assertEquals(properties, change.getProperties());
    }
}
