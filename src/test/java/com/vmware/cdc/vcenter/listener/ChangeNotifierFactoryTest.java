/*
 * Tests ChangeNotifierFactory against an in-process TestServer (the VMOMI side) and against a vAPI
 * provider built over a ChangeLogRecorder's log. Each test registers listeners through
 * listeners()...commit(), then injects changes on the server, its collector or the recorder. It
 * then reads what each Recording listener received back in order. Changes and errors go into the
 * same queue, so a test can check how they interleave. The shared factory is closed after every
 * test so its notifiers stop polling.
 */
package com.vmware.cdc.vcenter.listener;

import static com.vmware.cdc.TestServer.vm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.cdc.TestServer;
import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.provider.transport.RemoteApiProvider;
import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.cdc.vcenter.listener.vapi.VapiServiceStubFactory;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vim.binding.vim.cdc.AlarmChange.Status;

import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ChangeNotifierFactoryTest {

    /** Records the changes and errors a listener is called with, in order. */
    private static class Recording {

        final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();

        public void onError(ChangeNotifier changeNotifier, IllegalStateException exc) {
            calls.add(exc);
        }

        /**
         * Waits up to 5 seconds and fails the test instead of returning null, so each missing
         * delivery costs those 5 seconds.
         */
        Object next() throws InterruptedException {
            Object call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("listener not called in time", call);
            return call;
        }
    }

    private static final class Resources extends Recording implements ResourceChangeListener {

        @Override
        public void onChanges(ChangeNotifier changeNotifier, Collection<ResourceChange> resourceChanges) {
            // Each change in a batch becomes its own queue entry, so a batch of three is read back
            // with three next() calls.
            calls.addAll(resourceChanges);
        }
    }

    private static final class Alarms extends Recording implements AlarmChangeListener {

        @Override
        public void onChanges(ChangeNotifier changeNotifier, Collection<AlarmChange> alarmChanges) {
            calls.addAll(alarmChanges);
        }
    }

    /**
     * JUnit builds a new test instance per test method, so every test starts with a fresh factory,
     * server and empty listener queues.
     */
    private final ChangeNotifierFactory _factory = new ChangeNotifierFactory();
    private final TestServer _server = new TestServer();
    private final Resources _resources = new Resources();
    private final Alarms _alarms = new Alarms();

    @After
    public void closeFactory() {
        _factory.close();
    }

    @Test
    public void eachListenerIsCalledWithItsOwnChanges() throws Exception {
        // The spec takes effect only on commit(); both listeners here share one notifier.
        _factory.forVmomiProvider(_server).listeners().add(_resources).add(_alarms).commit();
        Calendar time = Calendar.getInstance();
        Calendar acknowledged = Calendar.getInstance();
        _server.addInventoryChange("created", "vm-1");
        addAlarmChange("triggered", Status.red, time, 1, null, null);
        addAlarmChange("retriggered", Status.yellow, time, 2, null, null);
        addAlarmChange("acknowledged", Status.yellow, time, 3, "admin", acknowledged);
        addAlarmChange("cleared", Status.green, time, 4, null, null);

        // On the VMOMI side the resource is vm("vm-1") and the type name is "VirtualMachine"; a
        // create carries no property list.
        assertEquals(new ResourceChange(ResourceChange.Kind.CREATE, vm("vm-1"), "VirtualMachine", null),
                _resources.next());
        assertEquals(alarm(AlarmChange.Kind.TRIGGER, "red", time, 1, null, null), _alarms.next());
        assertEquals(alarm(AlarmChange.Kind.RETRIGGER, "yellow", time, 2, null, null), _alarms.next());
        assertEquals(alarm(AlarmChange.Kind.ACKNOWLEDGE, "yellow", time, 3, "admin", acknowledged), _alarms.next());
        // The injected clear had status green, a time and event key 4, yet the expected CLEAR
        // carries none of them, so those fields are expected to be dropped for clears.
        assertEquals(alarm(AlarmChange.Kind.CLEAR, null, null, null, null, null), _alarms.next());
        // The resource listener received only its one change, so alarm changes never reach it.
        assertTrue(_resources.calls.isEmpty());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void clientFormDelivers() throws Exception {
        // Same flow, but built from the server's client object through the deprecated overload,
        // hence the suppression.
        _factory.forVmomiProvider(_server.client).listeners().add(_resources).commit();
        _server.addInventoryChange("updated", "vm-1", "name");

        // The changed property names of an update arrive as the change's list, here ["name"].
        assertEquals(new ResourceChange(ResourceChange.Kind.UPDATE, vm("vm-1"), "VirtualMachine",
                java.util.Arrays.asList("name")), _resources.next());
    }

    @Test
    public void unknownChangeKindEndsPollingWithAnError() throws Exception {
        _factory.forVmomiProvider(_server).listeners().add(_resources).commit();
        // "moved" is not a kind the notifier maps, so instead of a change the listener is expected
        // to get an IllegalStateException through onError.
        _server.addInventoryChange("moved", "vm-1");

        assertTrue(_resources.next() instanceof IllegalStateException);
    }

    @Test
    public void listenersChangeWhileRunning() throws Exception {
        final ChangeNotifier notifier = _factory.forVmomiProvider(_server);
        notifier.listeners().add(_resources).add(_alarms).commit();

        notifier.listeners().remove(_alarms).commit();
        addAlarmChange("triggered", Status.red, null, 1, null, null);
        _server.addInventoryChange("created", "vm-1");
        assertEquals(vm("vm-1"), ((ResourceChange) _resources.next()).getResource());
        // Checked only once the later resource change has arrived; the alarm change was injected
        // before it.
        assertTrue(_alarms.calls.isEmpty());

        notifier.listeners().add(_alarms).commit();
        addAlarmChange("cleared", Status.green, null, 2, null, null);
        assertEquals(AlarmChange.Kind.CLEAR, ((AlarmChange) _alarms.next()).getKind());

        // A second resource listener is refused while one is registered, even though it is a
        // different instance.
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().add(new Resources()).commit());
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().remove(new Alarms()).commit());
        notifier.listeners().remove(_alarms).commit();
        // After _alarms is removed, _resources is the last listener, and removing it is refused.
        // This matches the empty spec refused below.
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().remove(_resources).commit());
        _server.addInventoryChange("deleted", "vm-1");
        // The refused commits left the registration unchanged, so deliveries to _resources
        // continue.
        assertEquals(ResourceChange.Kind.DELETE, ((ResourceChange) _resources.next()).getKind());
    }

    @Test
    public void specsAreRefusedWhenAmbiguousOrEmpty() {
        ChangeNotifier notifier = _factory.forVmomiProvider(_server);
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().commit());
        // Adding the same listener twice, or adding and removing one in the same spec, throws at
        // once, before any commit.
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().add(_resources).add(_resources));
        assertThrows(IllegalArgumentException.class, () -> notifier.listeners().add(_alarms).remove(_alarms));
        // Removing a listener that is not registered passes while the spec is built and fails only
        // at commit.
        assertThrows(IllegalArgumentException.class,
                () -> notifier.listeners().add(_resources).remove(_alarms).commit());
    }

    @Test
    public void vapiListenersGetRecordedChangesThenAnErrorOnceTheTokenExpires() throws Exception {
        // The log holds four entries. The ten updates below exceed it, and the test expects an
        // error once the token expires.
        ChangeLogRecorder recorder = ChangeLogRecorder.forCircularChangeLog(4);
        vapiNotifier(recorder).listeners().add(_resources).add(_alarms).commit();
        recorder.getRecorder().recordCreate("vm-1", "VirtualMachine");
        // On the vAPI side the resource is the plain id string, not vm("vm-1").
        assertEquals(new ResourceChange(ResourceChange.Kind.CREATE, "vm-1", "VirtualMachine", null),
                _resources.next());

        for (int i = 0; i < 10; i++) {
            recorder.getRecorder().recordUpdate("vm-1", "VirtualMachine", java.util.Arrays.asList("name"));
        }
        Object call;
        // How many updates get through before the error depends on timing, so every leading
        // ResourceChange is skipped.
        do {
            call = _resources.next();
        } while (call instanceof ResourceChange);
        assertTrue(call instanceof IllegalStateException);
        // The alarm listener received no changes but still gets the error, because it shares the
        // notifier.
        assertTrue(_alarms.next() instanceof IllegalStateException);
    }

    @Test
    public void closedNotifiersStopQuietly() throws Exception {
        ChangeNotifier vmomi = _factory.forVmomiProvider(_server);
        vmomi.listeners().add(_resources).commit();
        ChangeLogRecorder recorder = ChangeLogRecorder.forCircularChangeLog(4);
        Resources vapiListener = new Resources();
        ChangeNotifier vapi = vapiNotifier(recorder);
        vapi.listeners().add(vapiListener).commit();
        // A second factory, so closing a whole factory is tested alongside closing single
        // notifiers.
        ChangeNotifierFactory otherFactory = new ChangeNotifierFactory();
        otherFactory.forVmomiProvider(_server).listeners().add(_alarms).commit();

        vmomi.close();
        vapi.close();
        otherFactory.close();
        _server.addInventoryChange("created", "vm-1");
        addAlarmChange("triggered", Status.red, null, 1, null, null);
        recorder.getRecorder().recordCreate("vm-1", "VirtualMachine");
        // Gives any poll still running after close time to deliver before the queues are checked
        // for silence.
        Thread.sleep(2500);

        assertTrue(_resources.calls.isEmpty());
        assertTrue(_alarms.calls.isEmpty());
        assertTrue(vapiListener.calls.isEmpty());
    }

    /**
     * Builds a notifier whose service stubs call RemoteApiProvider in-process over the recorder's
     * log; each createServiceStub builds a fresh stub.
     */
    private ChangeNotifier vapiNotifier(ChangeLogRecorder recorder) {
        final ApiInterface provider = RemoteApiProvider.createVapiFor(recorder.getLog());
        return _factory.forVapiProvider(new VapiServiceStubFactory() {
            @Override
            public <T extends Service> T createServiceStub(Class<T> serviceClass) {
                return new StubFactory(provider).createStub(serviceClass);
            }

            @Override
            public String getName() {
                return "provider";
            }
        });
    }

    private void addAlarmChange(String kind, Status status, Calendar time, Integer eventKey, String user,
            Calendar acknowledgedTime) {
        // Every injected alarm change concerns vm-1 and alarm-1; the status travels as the Status
        // enum.
        _server.collector.addAlarmChange(new com.vmware.vim.binding.vim.cdc.AlarmChange(kind, vm("vm-1"),
                vm("alarm-1"), status, time, eventKey, user, acknowledgedTime));
    }

    /**
     * Builds the change listeners are expected to see, with the status as a string such as "red".
     */
    private static AlarmChange alarm(AlarmChange.Kind kind, String status, Calendar time, Integer eventKey,
            String user, Calendar acknowledgedTime) {
        return new AlarmChange(kind, vm("vm-1"), vm("alarm-1"), status, time, eventKey, user, acknowledgedTime);
    }
}
