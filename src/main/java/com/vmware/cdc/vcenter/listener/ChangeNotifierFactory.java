package com.vmware.cdc.vcenter.listener;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.client.transport.ChangeLogCollectorProxy;
import com.vmware.cdc.internal.vcenter.listener.ChangeNotifierImpl;
import com.vmware.cdc.vcenter.listener.vapi.VapiServiceStubFactory;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to provide implementations of change notification services for each supported provider type. All notifiers
 * created by "this" factory share its polling thread pool, which is shut down on {@link #close()}.
 */
public final class ChangeNotifierFactory implements AutoCloseable {

   private static final Logger _logger = LoggerFactory.getLogger(ChangeNotifierFactory.class);

   /**
    * Endpoint type of a change log provider.
    */
   public static final String CHANGE_LOG_PROVIDER_ENDPOINT_TYPE = "com.vmware.cdc.provider";

   // upper bound on the number of polling threads
   private static final int DEFAULT_MAX_POLLING_THREAD_POOL_SIZE = Short.MAX_VALUE;

   // how much in between checking for new changes from each provider
   private static final long DEFAULT_CHANGE_LOG_POLLING_INTERVAL_MS = 1000L;

   /**
    * One pool is shared by every notifier this factory creates, so closing the factory stops
    * polling for all of them at once.
    */
   private final ExecutorService _pollingExecutor = new PollingThreadPool(DEFAULT_MAX_POLLING_THREAD_POOL_SIZE);

   /**
    * @return A notifier implementation for VMOMI change log providers.
    * @see VmomiServiceStubFactory
    */
   public ChangeNotifier forVmomiProvider(VmomiServiceStubFactory vmomiServiceStubFactory) {
      Validate.notNull(vmomiServiceStubFactory);

      // The collector and the poller factory are built anew for each call, so every notifier gets
      // its own collector and shares only the executor and the polling interval.
      ChangeLogCollector changeLogCollector = ChangeLogCollectorProxy.forVmomiProvider(vmomiServiceStubFactory);
      ChangeNotifierImpl.ChangeLogCollectorPollerFactory changeLogCollectorPollerFactory =
            new ChangeNotifierImpl.ChangeLogCollectorPollerFactory(vmomiServiceStubFactory.getName(),
                  _pollingExecutor, DEFAULT_CHANGE_LOG_POLLING_INTERVAL_MS, changeLogCollector);

      return new ChangeNotifierImpl(changeLogCollectorPollerFactory);
   }

   /**
    * @return A notifier implementation for VMOMI change log providers using a VLSI client.
    * @deprecated Use {@link #forVmomiProvider(VmomiServiceStubFactory)} instead.
    */
   @Deprecated
   public ChangeNotifier forVmomiProvider(final Client vlsiClient) {
      Validate.notNull(vlsiClient);

      return forVmomiProvider(new VmomiServiceStubFactory() {
         @Override
         public <T extends ManagedObject> T createServiceStub(Class<T> serviceClass, ManagedObjectReference moRef) {
            // stubs are created with this library's class loader as context class loader
            ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
            // Stub creation runs with this library's class loader as the context loader. The
            // caller's loader is restored in finally, even when createStub throws.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            try {
               return vlsiClient.createStub(serviceClass, moRef);
            }
            finally {
               Thread.currentThread().setContextClassLoader(originalLoader);
            }
         }

         @Override
         public String getName() {
            // The endpoint URI stands in as the provider name, which names the poller.
            return vlsiClient.getBinding().getEndpointUri().toString();
         }
      });
   }

   /**
    * @return A notifier implementation for vAPI change log providers.
    * @see VapiServiceStubFactory
    */
   public ChangeNotifier forVapiProvider(VapiServiceStubFactory vapiServiceStubFactory) {
      Validate.notNull(vapiServiceStubFactory);

      ChangeLogCollector changeLogCollector = ChangeLogCollectorProxy.forVapiProvider(vapiServiceStubFactory);
      ChangeNotifierImpl.ChangeLogCollectorPollerFactory changeLogCollectorPollerFactory =
            new ChangeNotifierImpl.ChangeLogCollectorPollerFactory(vapiServiceStubFactory.getName(),
                  _pollingExecutor, DEFAULT_CHANGE_LOG_POLLING_INTERVAL_MS, changeLogCollector);

      return new ChangeNotifierImpl(changeLogCollectorPollerFactory);
   }

   /**
    * Forcefully shuts down any polling threads currently collecting changes from change log providers.
    */
   @Override
   public void close() {
      // shutdownNow interrupts running pollers and drops nothing queued, since the
      // SynchronousQueue holds no tasks. Notifiers created before this call cannot poll
      // afterwards, because later submits are rejected.
      _pollingExecutor.shutdownNow();
   }

   /**
    * Polling thread pool which executes background tasks, such as collecting changes from a change log provider.
    */
   private static final class PollingThreadPool extends ThreadPoolExecutor {

      public PollingThreadPool(int maxNumPollingThreads) {
         // With zero core threads and a SynchronousQueue, each submitted task gets an idle thread
         // or a new one; tasks are never queued. Past Short.MAX_VALUE (32767) busy threads, a
         // submit is rejected.
         super(0, maxNumPollingThreads, 10L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
               new PollingThreadFactory());

         // will remove idle threads
         allowCoreThreadTimeOut(true);
      }

      @Override
      protected void afterExecute(Runnable r, Throwable t) {
         super.afterExecute(r, t);

         // A polling task that throws would otherwise end silently, so its failure is logged here
         // with the task and the exception.
         if (t != null) {
            _logger
                  .error("Polling task {} finished with error: {}: {}", new Object[] { r, t.getClass(), t.getMessage(),
                        t });
         }
      }
   }

   /**
    * Provides a name for each polling thread, just for convenience.
    */
   private static final class PollingThreadFactory implements ThreadFactory {

      private final AtomicInteger _index = new AtomicInteger();

      @Override
      public Thread newThread(Runnable r) {
         // incrementAndGet makes thread numbering start at 1 and stay unique across concurrently
         // created threads.
         String name = "change-log-polling-" + _index.incrementAndGet();
         return new Thread(r, name);
      }
   }
}
