/*
 * Static factory that picks the ChangeLogCollector implementation by transport. Each method checks
 * that its stub factory is not null, using Validate.notNull, which throws IllegalArgumentException
 * on null. It then wraps the factory in the matching proxy.
 */
package com.vmware.cdc.internal.vcenter.client.transport;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.client.transport.vapi.VapiChangeLogCollectorProxy;
import com.vmware.cdc.internal.vcenter.client.transport.vmomi.VmomiChangeLogCollectorProxy;
import com.vmware.cdc.vcenter.listener.vapi.VapiServiceStubFactory;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;

import org.apache.commons.lang.Validate;

public final class ChangeLogCollectorProxy {

   /**
    * The vmomi proxy receives the factory as given.
    */
   public static ChangeLogCollector forVmomiProvider(VmomiServiceStubFactory vmomiServiceStubFactory) {
      Validate.notNull(vmomiServiceStubFactory);

      return new VmomiChangeLogCollectorProxy(vmomiServiceStubFactory);
   }

   /**
    * Same null check as above, but this returns the vapi-based proxy.
    */
   public static ChangeLogCollector forVapiProvider(VapiServiceStubFactory vapiServiceStubFactory) {
      Validate.notNull(vapiServiceStubFactory);

      return new VapiChangeLogCollectorProxy(vapiServiceStubFactory);
   }

}
