/*
 * Pairs an in-memory change log collector with an in-process client and serves as the stub factory
 * that tests hand to the code under test, so calls through its stubs reach the collector. The
 * constructor registers the collector with the client before any stub can be created. Tests add
 * changes either to the collector directly or through addInventoryChange, which targets a virtual
 * machine reference.
 */
package com.vmware.cdc;

import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.cdc.InMemoryChangeLogCollector;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;

/**
 * The server stand-in with its change log collector, reached through a client.
 */
public final class TestServer implements VmomiServiceStubFactory {

    public final InMemoryChangeLogCollector collector = new InMemoryChangeLogCollector();
    public final Client client = new Client(URI.create("inproc://server"));

    public TestServer() {
        // Stubs created by createServiceStub for this reference are routed to the collector.
        client.register(new ManagedObjectReference("CDCChangeLogCollector", "ChangeLogCollector", null), collector);
    }

    public static ManagedObjectReference vm(String id) {
        return new ManagedObjectReference("VirtualMachine", id, null);
    }

    public void addInventoryChange(String kind, String vmId, String... properties) {
        // An empty properties list is sent as null rather than as an empty array:
        // addInventoryChange("created", "vm-1") passes null, and addInventoryChange("updated",
        // "vm-1", "name", "config") passes both names.
        collector.addInventoryChange(new InventoryChange(kind, vm(vmId), properties.length == 0 ? null : properties));
    }

    @Override
    public String getName() {
        return client.getBinding().getEndpointUri().toString();
    }

    @Override
    public <T extends ManagedObject> T createServiceStub(Class<T> type, ManagedObjectReference ref) {
        return client.createStub(type, ref);
    }
}
