/* Stand-in for the vAPI runtime (in-process, no network): builds the generated client stub of a service interface over a provider. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.core.ApiProvider;

public class StubFactory {

    private final ApiProvider _apiProvider;

    public StubFactory(ApiProvider apiProvider) {
        _apiProvider = apiProvider;
    }

    /**
     * Instantiates the generated class named after the interface with "Stub" appended, loaded
     * through the thread's context class loader.
     */
    public <T extends Service> T createStub(Class<T> serviceInterface) {
        String stubClassName = serviceInterface.getName() + "Stub";
        try {
            Class<?> stubClass = Class.forName(stubClassName, true,
                    Thread.currentThread().getContextClassLoader());
            return serviceInterface.cast(stubClass.getConstructor(ApiProvider.class, StubConfigurationBase.class)
                    .newInstance(_apiProvider, null));
        } catch (ReflectiveOperationException e) {
            throw new BindingsException("Cannot create stub " + stubClassName + ": " + e);
        }
    }
}
