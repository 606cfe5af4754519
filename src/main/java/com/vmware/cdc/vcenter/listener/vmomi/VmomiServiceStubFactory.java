/*
 * Declares a named factory that returns a stub, typed as the requested managed-object class, for a
 * given object reference.
 */
package com.vmware.cdc.vcenter.listener.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VmomiServiceStubFactory {
   public String getName();
   
   public <T extends ManagedObject> T createServiceStub(
         Class<T> clz,
         ManagedObjectReference mor);
}
