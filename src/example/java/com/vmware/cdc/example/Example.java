/*
 * Runs two demonstrations one after the other. First it records a create, an update and a delete
 * in a circular change log of 64 entries, then reads them back through a client proxy over vAPI,
 * starting from the token taken before the recording. Then it registers an in-memory change log
 * collector with an in-process client and builds a change notifier through a stub factory that
 * delegates to that client. It adds a resource listener and an alarm listener, then feeds one
 * inventory change and one alarm change into the collector. A latch that each listener's onChanges
 * counts down lets main wait up to ten seconds for both calls before it closes the notifier.
 */
package com.vmware.cdc.example;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.client.transport.ChangeLogProxy;
import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.provider.ChangeRecorder;
import com.vmware.cdc.provider.transport.RemoteApiProvider;
import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.cdc.vcenter.listener.AlarmChangeListener;
import com.vmware.cdc.vcenter.listener.ChangeNotifier;
import com.vmware.cdc.vcenter.listener.ChangeNotifierFactory;
import com.vmware.cdc.vcenter.listener.ResourceChangeListener;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.cdc.InMemoryChangeLogCollector;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records changes and reads them back over vAPI, then listens to the server's changes over VMOMI,
 * on the stand-ins of stubs/.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        ChangeLogRecorder changeLogRecorder = ChangeLogRecorder.forCircularChangeLog(64);
        ChangeRecorder recorder = changeLogRecorder.getRecorder();
        ChangeLog changeLog = ChangeLogProxy.forVapiProvider(RemoteApiProvider.createVapiFor(changeLogRecorder.getLog()));

        // The token is taken before the three records, so getChanges(sequence) returns exactly
        // those three events; taken after them, the list would be empty.
        String sequence = changeLog.getCurrentSequence();
        recorder.recordCreate("vm-1", "VirtualMachine");
        recorder.recordUpdate("vm-1", "VirtualMachine", Arrays.asList("name", "powerState"));
        recorder.recordDelete("vm-1", "VirtualMachine");
        // The events are printed in the order they were recorded: create, update with name and
        // powerState, then delete.
        for (ChangeEvent change : changeLog.getChanges(sequence).getChanges()) {
            System.out.println("Read over vAPI: " + change);
        }

        final InMemoryChangeLogCollector server = new InMemoryChangeLogCollector();
        final Client client = new Client(URI.create("inproc://server"));
        // The collector must be registered under this reference before any stub is created for it,
        // because the notifier reaches the server only through stubs of this client.
        client.register(new ManagedObjectReference("CDCChangeLogCollector", "ChangeLogCollector", null), server);
        // The count of 2 means await returns true after two onChanges calls in total, from either
        // listener.
        final CountDownLatch calls = new CountDownLatch(2);
        // The try-with-resources closes the factory when main leaves the block, whether or not an
        // exception is thrown.
        try (ChangeNotifierFactory factory = new ChangeNotifierFactory()) {
            // The anonymous factory delegates to the client: its name is the client's endpoint URI
            // and its stubs come from client.createStub.
            ChangeNotifier notifier = factory.forVmomiProvider(new VmomiServiceStubFactory() {
                @Override
                public String getName() {
                    return client.getBinding().getEndpointUri().toString();
                }

                @Override
                public <T extends ManagedObject> T createServiceStub(Class<T> type, ManagedObjectReference ref) {
                    return client.createStub(type, ref);
                }
            });
            // The two additions are chained and end in commit() before any change reaches the
            // collector, so both changes below arrive after the listeners are in place.
            notifier.listeners().add(new ResourceChangeListener() {
                @Override
                public void onChanges(ChangeNotifier changeNotifier, Collection<ResourceChange> changes) {
                    System.out.println("Resource listener called with: " + changes);
                    calls.countDown();
                }

                @Override
                public void onError(ChangeNotifier changeNotifier, IllegalStateException exc) {
                    // onError only prints and does not count down, so a failure leaves the latch
                    // above zero and main waits the full ten seconds.
                    System.out.println("Resource listener called with an error: " + exc);
                }
            }).add(new AlarmChangeListener() {
                @Override
                public void onChanges(ChangeNotifier changeNotifier, Collection<AlarmChange> changes) {
                    System.out.println("Alarm listener called with: " + changes);
                    calls.countDown();
                }

                @Override
                public void onError(ChangeNotifier changeNotifier, IllegalStateException exc) {
                    System.out.println("Alarm listener called with an error: " + exc);
                }
            }).commit();

            ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-2", null);
            server.addInventoryChange(new InventoryChange("created", vm, null));
            // The alarm change refers to the same virtual machine reference as the inventory
            // change and names alarm-1 with status red.
            server.addAlarmChange(new com.vmware.vim.binding.vim.cdc.AlarmChange("triggered", vm,
                    new ManagedObjectReference("Alarm", "alarm-1", null),
                    com.vmware.vim.binding.vim.cdc.AlarmChange.Status.red, Calendar.getInstance(), 7, null, null));
            // On timeout await returns false and only a message is printed, and main still goes on
            // to close the notifier.
            if (!calls.await(10, TimeUnit.SECONDS)) {
                System.out.println("The listeners were not called in time");
            }
            // The notifier is closed here, before the factory that created it is closed by the try
            // block.
            notifier.close();
        }
    }
}
