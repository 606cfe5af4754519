/*
 * Stand-in for the VMOMI client (in-process): reaches the managed objects registered with it under their references.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Client {

    private final Binding _binding;
    private final Map<ManagedObjectReference, ManagedObject> _objects =
            new ConcurrentHashMap<ManagedObjectReference, ManagedObject>();

    public Client(URI endpointUri) {
        _binding = new Binding(endpointUri);
    }

    /**
     * Makes the object reachable under the reference.
     */
    public void register(ManagedObjectReference ref, ManagedObject object) {
        _objects.put(ref, object);
    }

    public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
        ManagedObject object = _objects.get(ref);
        if (object == null) {
            throw new IllegalArgumentException("No managed object is reachable under " + ref);
        }
        return type.cast(object);
    }

    public Binding getBinding() {
        return _binding;
    }

    /**
     * Where the client is connected.
     */
    public static final class Binding {

        private final URI _endpointUri;

        Binding(URI endpointUri) {
            _endpointUri = endpointUri;
        }

        public URI getEndpointUri() {
            return _endpointUri;
        }
    }
}
