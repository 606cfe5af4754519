package com.vmware.cdc.provider.transport;

import com.vmware.cdc.internal.provider.transport.vapi.ChangeLogProviderImpl;
import com.vmware.cdc.provider.ChangeLog;
import com.vmware.cdc.transport.vapi.ChangeLogApiInterface;
import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.provider.ApiInterface;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.Validate;

/**
 * This class wraps up vAPI-specific functionality that is required to work
 * with CDC library and creates the vAPI provider.
 */
public final class RemoteApiProvider {
   /**
    * With a 500 ms interval, 600 iterations bound one long poll to about 300 seconds.
    */
   private static final int DEFAULT_MAX_POLL_ITERATIONS = 600;
   private static final long DEFAULT_POLL_INTERVAL_MS = 500;
   private static final int DEFAULT_MAX_CONCURRENT_CALLS = 2048;
   private static final int DEFAULT_MAX_CHANGES = 256;
   
   /**
    * Create new instance of vAPI interface that wraps up
    * change log provider.
    * 
    * @param changeLog  a change log which reference is passed explicitly,
    *  this change log will always be used regardless of an invocation context.
    * 
    * @return
    *  new instance of vAPI interface.
    */
   public static ApiInterface createVapiFor(final ChangeLog changeLog) {
      // Checked eagerly so a null log fails here instead of on the first remote call.
      Validate.notNull(changeLog);
      // Ignores the invocation context and always returns the same change log, adapting the
      // fixed-log case to the resolver form.
      ChangeLogResolver fixedChangeLog = new ChangeLogResolver() {
         @Override
         public ChangeLog fromInvocationContext(InvocationContext executionContext)
              throws ApiError {
            return changeLog;
         }
      };
      
      return createVapiFor(fixedChangeLog);
   }
   
   /**
    * Create new instance of vAPI interface that wraps up
    * change log provider.
    * 
    * @param changeLogResolver  a resolver that will return an instance of
    *   {@link ChangeLog} for unique execution context.
    * 
    * @return
    *  new instance of vAPI interface.
    */
   public static ApiInterface createVapiFor(ChangeLogResolver changeLogResolver) {
      // One daemon thread per created interface; it is never shut down here, so each call to this
      // method adds a thread that lives until JVM exit.
      final Executor executor =
            Executors.newSingleThreadExecutor(new ChangeLogThreadFactory());
      ChangeLogProviderImpl vapiProvider = new ChangeLogProviderImpl(
            changeLogResolver,
            executor,
            DEFAULT_MAX_CONCURRENT_CALLS,
            DEFAULT_POLL_INTERVAL_MS,
            DEFAULT_MAX_POLL_ITERATIONS,
            DEFAULT_MAX_CHANGES);
      return new ChangeLogApiInterface(vapiProvider);
   }
   
   /**
    * A simple thread factory that creates new named daemon threads.
    */
   private static final class ChangeLogThreadFactory
         implements ThreadFactory {
      @Override
      public Thread newThread(Runnable r) {
         Thread t = new Thread(r, "change-log-long-polling-daemon");
         // Daemon so an idle polling thread does not keep the JVM from exiting.
         t.setDaemon(true);
         return t;
      }
   }
}
