package com.vmware.cdc.vcenter.listener.vapi;

import com.vmware.vapi.bindings.Service;

/**
 * Used to obtain a reference to a vAPI service.
 */
public interface VapiServiceStubFactory {

   /**
    * This returns a stub for the given vAPI service class.
    */
   public <T extends Service> T createServiceStub(Class<T> serviceClass);

   /**
    * Name of the change log provider behind this factory.
    */
   public String getName();
}
