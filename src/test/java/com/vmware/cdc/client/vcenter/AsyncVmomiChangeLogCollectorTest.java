/*
 * Exercises the asynchronous collector against the test server. subscribe and unsubscribe take a
 * change log and a callback, and waitForChanges takes a callback for the next change set and
 * returns false while subscription changes are still in flight. Each callback is an Outcomes
 * queue, so a test reads results in the order they arrive and fails if none comes within five
 * seconds. The tests show the order of calls the collector needs: subscribe before unsubscribe or
 * waitForChanges, at most one subscription change waiting behind a running one, and a subscription
 * change cancelling a running poll. A failed call is reported to its own callback and does not
 * stop the call queued behind it.
 */
package com.vmware.cdc.client.vcenter;

import static com.vmware.cdc.TestServer.vm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cdc.TestServer;
import com.vmware.cdc.client.vcenter.AsyncVmomiChangeLogCollector.ChangeLog;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vim.cdc.AlarmChange;
import com.vmware.vim.binding.vim.cdc.ChangeSet;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.cdc.InMemoryChangeLogCollector;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AsyncVmomiChangeLogCollectorTest {

    /** Records the outcome of each asynchronous call, in order. */
    private static final class Outcomes<T> implements AsyncCallback<T> {

        /**
         * A Void callback receives null on success, so a null result is queued as DONE and tests
         * compare against that marker.
         */
        private static final String DONE = "done";
        private static final String CANCELLED = "cancelled";

        /**
         * The queue is unbounded, so add never blocks the thread that delivers the callback.
         */
        private final BlockingQueue<Object> _outcomes = new LinkedBlockingQueue<Object>();

        @Override
        public void onResult(T result) {
            _outcomes.add(result == null ? DONE : result);
        }

        @Override
        public void onException(Exception e) {
            _outcomes.add(e);
        }

        @Override
        public void onCancelled() {
            _outcomes.add(CANCELLED);
        }

        Object next() throws InterruptedException {
            // poll returns null after five seconds without an outcome, which fails the assertion
            // with this message.
            Object outcome = _outcomes.poll(5, TimeUnit.SECONDS);
            assertNotNull("no outcome in time", outcome);
            return outcome;
        }
    }

    private final TestServer _server = new TestServer();
    /**
     * The collector reaches the server only through the stubs created by the test server.
     */
    private final AsyncVmomiChangeLogCollector _collector = new AsyncVmomiChangeLogCollector(_server);
    private final Outcomes<Void> _subscribed = new Outcomes<Void>();
    private final Outcomes<ChangeSet> _changes = new Outcomes<ChangeSet>();

    @Test
    public void subscribedLogsDeliverTheirChanges() throws Exception {
        _collector.subscribe(ChangeLog.INVENTORY, _subscribed);
        assertEquals(Outcomes.DONE, _subscribed.next());
        _server.addInventoryChange("created", "vm-1");
        // The subscription finished at the line above, so a poll starts and the change set arrives
        // on _changes.
        assertTrue(_collector.waitForChanges(_changes));
        ChangeSet inventory = (ChangeSet) _changes.next();
        assertEquals(vm("vm-1"), inventory.inventoryChanges[0].getObject());

        _collector.subscribe(ChangeLog.ALARM_STATUS, _subscribed);
        assertEquals(Outcomes.DONE, _subscribed.next());
        // _subscribed is reused here; its queue was emptied by the previous next(), so the next
        // outcome belongs to this unsubscribe.
        _collector.unsubscribe(ChangeLog.INVENTORY, _subscribed);
        assertEquals(Outcomes.DONE, _subscribed.next());
        _server.addInventoryChange("deleted", "vm-1");
        _server.collector.addAlarmChange(new AlarmChange("triggered", vm("vm-1"), vm("alarm-1"),
                AlarmChange.Status.red, null, 1, null, null));
        assertTrue(_collector.waitForChanges(_changes));
        ChangeSet alarms = (ChangeSet) _changes.next();

        // Only the alarm log is subscribed now, so the deleted inventory change is left out and
        // inventoryChanges is null.
        assertNull(alarms.inventoryChanges);
        assertEquals("triggered", alarms.alarmChanges[0].kind);
        // Each change set carries its own sequence, which has moved on between the two polls.
        assertFalse(alarms.getSequence().equals(inventory.getSequence()));
    }

    @Test
    public void callsBeforeSubscribingAreRefused() {
        assertThrows(IllegalStateException.class, () -> _collector.unsubscribe(ChangeLog.INVENTORY, _subscribed));
        assertThrows(IllegalStateException.class, () -> _collector.waitForChanges(_changes));
    }

    @Test
    public void onlyOneSubscriptionChangeMayWait() throws Exception {
        Outcomes<Void> queued = new Outcomes<Void>();
        // Holding the server's lock keeps it from answering the first subscription.
        synchronized (_server.collector) {
            // While this thread holds the collector's monitor the first subscription stays in
            // flight, the second waits behind it, and a third is refused with
            // IllegalStateException.
            _collector.subscribe(ChangeLog.INVENTORY, _subscribed);
            _collector.subscribe(ChangeLog.ALARM_STATUS, queued);
            assertThrows(IllegalStateException.class, () -> _collector.subscribe(ChangeLog.INVENTORY, _subscribed));
            // With subscription changes pending, no poll starts and nothing is put in _changes, as
            // the single read at the end shows.
            assertFalse(_collector.waitForChanges(_changes));
        }
        // Once the monitor is released, both subscriptions complete in the order they were made.
        assertEquals(Outcomes.DONE, _subscribed.next());
        assertEquals(Outcomes.DONE, queued.next());
        _server.collector.addAlarmChange(new AlarmChange("cleared", vm("vm-1"), vm("alarm-1"),
                AlarmChange.Status.green, null, 1, null, null));
        assertTrue(_collector.waitForChanges(_changes));
        assertEquals("cleared", ((ChangeSet) _changes.next()).alarmChanges[0].kind);
    }

    @Test
    public void pollOverTakenByASubscriptionChangeIsCancelled() throws Exception {
        _collector.subscribe(ChangeLog.INVENTORY, _subscribed);
        assertEquals(Outcomes.DONE, _subscribed.next());
        assertTrue(_collector.waitForChanges(_changes));
        // This subscription change overtakes the poll started just above: the subscribe completes
        // and the poll's callback receives onCancelled.
        _collector.subscribe(ChangeLog.ALARM_STATUS, _subscribed);

        assertEquals(Outcomes.DONE, _subscribed.next());
        assertEquals(Outcomes.CANCELLED, _changes.next());
    }

    @Test
    public void tokenTheServerCannotReadFailsEachCall() throws Exception {
        // A server restarted behind the same stub no longer knows the tokens it gave out.
        final AtomicReference<InMemoryChangeLogCollector> server =
                new AtomicReference<InMemoryChangeLogCollector>(new InMemoryChangeLogCollector());
        // Every call through the stub is forwarded to whichever collector the AtomicReference
        // holds at that moment, so replacing it acts like a server that lost its state behind the
        // same stub.
        AsyncVmomiChangeLogCollector collector = new AsyncVmomiChangeLogCollector(new VmomiServiceStubFactory() {
            @Override
            public String getName() {
                return "server";
            }

            @Override
            public <T extends ManagedObject> T createServiceStub(Class<T> type, ManagedObjectReference ref) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                        (proxy, method, args) -> method.invoke(server.get(), args)));
            }
        });
        collector.subscribe(ChangeLog.INVENTORY, _subscribed);
        assertEquals(Outcomes.DONE, _subscribed.next());
        server.get().addInventoryChange(new InventoryChange("created", vm("vm-1"), null));
        assertTrue(collector.waitForChanges(_changes));
        assertTrue(_changes.next() instanceof ChangeSet);

        // The new collector has no subscription and does not know the token; waitForChanges still
        // starts a poll, and its outcome is SequenceExpiredException.
        server.set(new InMemoryChangeLogCollector());
        assertTrue(collector.waitForChanges(_changes));
        assertTrue(_changes.next() instanceof SequenceExpiredException);

        // A failed subscription change still runs the one queued behind it, and each gets its answer.
        Outcomes<Void> queued = new Outcomes<Void>();
        // Holding the new collector's monitor makes the unsubscribe queue behind the subscribe;
        // both then fail with InvalidArgument, each reported to its own callback.
        synchronized (server.get()) {
            collector.subscribe(ChangeLog.ALARM_STATUS, _subscribed);
            collector.unsubscribe(ChangeLog.INVENTORY, queued);
        }
        assertTrue(_subscribed.next() instanceof InvalidArgument);
        assertTrue(queued.next() instanceof InvalidArgument);
    }
}
