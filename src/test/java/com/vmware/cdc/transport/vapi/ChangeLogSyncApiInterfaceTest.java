/*
 * Checks that a blocking provider written by a caller, wrapped in ChangeLogSyncApiInterface, can
 * be read by the client proxy. The test provider keeps its events in a list and uses the list size
 * as its token, so a token is the index of the first unread event. The second test shows how
 * failures cross: InvalidArgument becomes SequenceExpiredException, other exceptions become
 * InternalServerError, and an event kind the client does not know is refused on the client side.
 */
package com.vmware.cdc.transport.vapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.client.transport.ChangeLogProxy;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ChangeLogSyncApiInterfaceTest {

    /**
     * A caller's blocking provider: the sequence is the number of events so far.
     */
    private static final class ListChangeLog implements ChangeLogSyncProvider {

        private final List<ChangeLogTypes.ChangeEvent> _events = new ArrayList<ChangeLogTypes.ChangeEvent>();

        /**
         * kind is passed to valueOf of the transport enumeration, which also accepts a value such
         * as "MOVE" that the client does not know.
         */
        void add(String id, String kind, List<String> properties) {
            _events.add(new ChangeLogTypes.ChangeEvent.Builder(new DynamicID("Datastore", id),
                    ChangeLogTypes.ChangeEvent.ChangeKind.valueOf(kind)).setProperties(properties).build());
        }

        @Override
        public ChangeLogTypes.ChangeList getChanges(String sequenceToken, InvocationContext ctx) {
            // Only strings of digits pass; "bad" fails here with InvalidArgument, and the token is
            // passed as the message parameter.
            if (!sequenceToken.matches("\\d+")) {
                throw new InvalidArgument(Arrays.asList(new LocalizableMessage("bad.token", "Bad token",
                        Arrays.asList(sequenceToken))), null);
            }
            // subList throws IndexOutOfBoundsException when the token exceeds the list size, for
            // example "7" on an empty provider. The events are copied so the result does not stay
            // a view of _events.
            List<ChangeLogTypes.ChangeEvent> changes = new ArrayList<ChangeLogTypes.ChangeEvent>(
                    _events.subList(Integer.parseInt(sequenceToken), _events.size()));
            // The returned token is the list size at the time of the call, so the next read starts
            // after the last event returned.
            return new ChangeLogTypes.ChangeList.Builder(getCurrentSequence(ctx)).setChanges(changes).build();
        }

        @Override
        public String getCurrentSequence(InvocationContext ctx) {
            // For example, with two events added, the current sequence is "2".
            return String.valueOf(_events.size());
        }
    }

    private final ListChangeLog _provider = new ListChangeLog();
    /**
     * A new provider and proxy are built for each test, so each test starts with no events.
     */
    private final com.vmware.cdc.ChangeLog _changeLog =
            ChangeLogProxy.forVapiProvider(new ChangeLogSyncApiInterface(_provider));

    @Test
    public void clientReadsTheCallersProvider() throws Exception {
        String start = _changeLog.getCurrentSequence();
        _provider.add("ds-1", "CREATE", null);
        _provider.add("ds-1", "UPDATE", Arrays.asList("capacity"));

        ChangeList changes = _changeLog.getChanges(start);

        // Two events were added after token "0", so the list size gives "2".
        assertEquals("2", changes.getSequence());
        assertEquals(Arrays.<ChangeEvent>asList(
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.CREATE, "ds-1", "Datastore"),
                new ImmutableChangeEvent(ChangeEvent.ChangeKind.UPDATE, "ds-1", "Datastore", Arrays.asList("capacity"))),
                changes.getChanges());
    }

    @Test
    public void providerFailuresReachTheClientByKind() {
        // "bad" fails the digit check, and the resulting InvalidArgument arrives as sequence
        // expiry.
        assertThrows(SequenceExpiredException.class, () -> _changeLog.getChanges("bad"));
        // Any other failure of the provider arrives as an internal server error.
        assertThrows(InternalServerError.class, () -> _changeLog.getChanges("7"));
        // An open enumeration value crosses, and the client refuses a kind it does not know.
        _provider.add("ds-2", "MOVE", null);
        // Reading from "0" includes the MOVE event, which the client refuses with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> _changeLog.getChanges("0"));
    }
}
