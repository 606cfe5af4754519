/*
 * Keeps the current demultiplexer and poller for a notifier and replaces them on each commit of a
 * listener spec. The first commit builds a demultiplexer and a fresh poller from the factory.
 * Later commits derive a new demultiplexer from the old one, exchange the poller (which stops the
 * old one) and start the replacement. close stops the running poller, and the nested factory holds
 * the settings shared by every poller it builds.
 */
package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.vcenter.listener.ChangeNotifier;
import com.vmware.cdc.vcenter.listener.ListenerSpecBuilder;

import java.util.concurrent.ExecutorService;

public final class ChangeNotifierImpl implements ChangeNotifier {
   
   private final ChangeLogCollectorPollerFactory _changeLogCollectorPollerFactory;
   /**
    * Null until the first commit and again after close, which makes the next commit build a fresh
    * poller with a newly initialized sequence.
    */
   private ChangeDemultiplexer _changeDemultiplexer = null;
   /**
    * Not cleared by close. A repeated close calls stop again, which does nothing because the
    * stopped poller's task is already null.
    */
   private ChangeLogCollectorPoller _changePoller = null;
   
   public ChangeNotifierImpl(ChangeLogCollectorPollerFactory changeLogCollectorPollerFactory) {
      
      assert changeLogCollectorPollerFactory != null;
      
      _changeLogCollectorPollerFactory = changeLogCollectorPollerFactory;
   }
   
   @Override
   public ListenerSpecBuilder listeners() {
      return new ListenerSpecBuilder(this);
   }
   
   /**
    * Synchronized, so commits and close apply one at a time. The fields are replaced only after
    * both exchanges return, and an exception thrown by exchangeChangePoller leaves them unchanged.
    */
   public synchronized void commit(ListenerSpec listenerSpec) {
      
      assert listenerSpec != null;
      
      final ChangeDemultiplexer changeDemultiplexer;
      final ChangeLogCollectorPoller changePoller;
      
      if (_changeDemultiplexer == null) {

         // ChangeDemultiplexer doesn't exist, must initially start change notification 
         changeDemultiplexer = new ChangeDemultiplexer(this, listenerSpec); 
         changePoller = _changeLogCollectorPollerFactory.forChangeDemultiplexer(changeDemultiplexer);
      } else {
         
         changeDemultiplexer = _changeDemultiplexer.exchangeDemultiplexer(listenerSpec);
         changePoller = _changePoller.exchangeChangePoller(changeDemultiplexer, listenerSpec);
      }

      _changeDemultiplexer = changeDemultiplexer;
      _changePoller = changePoller;
      
      // A fresh poller initializes its sequence here from the demultiplexer's subscribed change
      // logs; an exchanged poller already carries its token.
      _changePoller.start();
   }
   
   @Override
   public synchronized void close() {
      
      if (_changePoller != null) {
         _changePoller.stop();
         _changeDemultiplexer = null;
      }
   }
   
   public static final class ChangeLogCollectorPollerFactory {
      
      private final String _serviceName;
      private final ExecutorService _pollingExecutor;
      private final long _pollingInterval;
      private final ChangeLogCollector _changeLogCollector;

      public ChangeLogCollectorPollerFactory(
            final String serviceName, 
            final ExecutorService pollingExecutor, 
            final long pollingInterval,
            final ChangeLogCollector changeLogCollector) {

         assert serviceName != null;
         assert pollingExecutor != null;
         assert pollingInterval > 0;
         assert changeLogCollector != null;
         
         _serviceName = serviceName;
         _pollingExecutor = pollingExecutor;
         _pollingInterval = pollingInterval;
         _changeLogCollector = changeLogCollector;
      }
      
      /**
       * Each call builds a new, unstarted poller with no sequence token.
       */
      ChangeLogCollectorPoller forChangeDemultiplexer(ChangeDemultiplexer changeDemultiplexer) {
         
         return new ChangeLogCollectorPoller(
               _serviceName, 
               _pollingExecutor, 
               _pollingInterval, 
               _changeLogCollector, 
               changeDemultiplexer);
      }
   }
}
