/*
 * Polls a change log collector on an executor thread and hands each received change set to a
 * demultiplexer. start first obtains a sequence token from the collector, unless a token was
 * handed over. It then submits a loop that waits for changes with the current token, stores the
 * returned sequence as the next token, notifies the demultiplexer and sleeps for the polling
 * interval. Temporary transport errors are retried with growing back-off; expired sequences and
 * other errors are reported as fatal and end the loop. exchangeChangePoller trades the token for
 * one covering the new change logs, cancels this poller and returns an unstarted successor holding
 * that token.
 */
package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector.ChangeLog;
import com.vmware.cdc.internal.vcenter.ChangeSet;
import com.vmware.cdc.internal.vcenter.exception.WaitForChangesCanceledException;
import com.vmware.vapi.CoreException;
import com.vmware.vapi.client.exception.SslException;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <p>A ChangePoller polls a vCenter for changes using a {@link com.vmware.cdc.internal.vcenter.ChangeLogCollector}.
 * It uses a {@link java.util.concurrent.ExecutorService} to execute the polling task, {@link #start() started}
 * with the {@link #start} method.</p>
 * <p>When the subscribed change logs change, call {@link #exchangeChangePoller} with the new
 * {@link ChangeDemultiplexer} and a {@link ListenerSpec} describing the change logs to add and to remove.
 * The sequence token is exchanged, this poller is stopped and a new, not yet started poller is returned.</p>
 */
final class ChangeLogCollectorPoller {

   private static final Logger _logger = LoggerFactory.getLogger(ChangeLogCollectorPoller.class);
   
   /**
    * Limit on consecutive temporary errors that are retried. The counter is reset after each
    * successful poll, so 15 back-offs happen in a row and the 16th consecutive temporary error is
    * treated as fatal.
    */
   private static final byte TEMPORARY_ERROR_BACKOFF_RETRY_COUNT = 15;
   
   private final String _serviceName;
   private final ExecutorService _pollingExecutor;
   /**
    * Passed unchanged to Thread.sleep after each notified change set, so it is in milliseconds;
    * the constructor asserts it is positive.
    */
   private final long _pollingInterval;
   private final ChangeLogCollector _changeLogCollector;
   private final ChangeDemultiplexer _changeDemultiplexer;
   
   /**
    * Future of the submitted polling loop. It is non-null only between start and stop, and start
    * asserts it is still null, so a poller runs at most once.
    */
   private Future<?> _pollingTask = null;
   /**
    * Shared between the caller thread (start, exchangeChangePoller) and the polling thread, hence
    * volatile. Null means no token is held yet; the polling task sets it back to null when its
    * loop returns.
    */
   private volatile String _sequenceToken = null;
   
   ChangeLogCollectorPoller(
         final String serviceName, 
         final ExecutorService pollingExecutor, 
         final long pollingInterval,
         final ChangeLogCollector changeLogCollector,
         final ChangeDemultiplexer changeDemultiplexer) {
      
      assert serviceName != null;
      assert pollingExecutor != null;
      assert pollingInterval > 0; 
      assert changeLogCollector != null;
      assert changeDemultiplexer != null;
      
      _serviceName = serviceName;
      _pollingExecutor = pollingExecutor;
      _pollingInterval = pollingInterval;
      _changeLogCollector = changeLogCollector;
      _changeDemultiplexer = changeDemultiplexer;
      
   }
   
   /**
    * Used only by exchangeChangePoller to carry the exchanged token over, so that start on the
    * successor skips initializing a new sequence.
    */
   private ChangeLogCollectorPoller(
         String sequenceToken, 
         final String serviceName, 
         final ExecutorService pollingExecutor, 
         final long pollingInterval,
         final ChangeLogCollector changeLogCollector,
         final ChangeDemultiplexer changeDemultiplexer) {
      
      this(serviceName, pollingExecutor, pollingInterval, changeLogCollector, changeDemultiplexer);
      
      _sequenceToken = sequenceToken;
   }

   /**
    * The sequence is initialized on the caller's thread, so a collector failure propagates to
    * whoever calls start instead of ending up in the Future. initializeSequenceToken asserts that
    * at least one change log is subscribed.
    */
   void start() {
      
      assert _pollingTask == null : "A poller may be started only once";
      
      final ChangeLog[] subscribedChangeLogs = _changeDemultiplexer.getSubscribedChangeLogs();
      
      if (_sequenceToken == null) {
         _sequenceToken = initializeSequenceToken(subscribedChangeLogs);
      }
      
      // MDC is thread-local, so the caller's diagnostic context is captured here and installed on
      // the executor thread. The finally block clears it so later tasks on that thread do not
      // inherit it.
      final Map<String, String> mdcContext = MDC.getCopyOfContextMap();
      
      _logger.debug("[{}] Starting polling for changes", _serviceName);

      _pollingTask = _pollingExecutor.submit(new Runnable() {

         @Override
         public void run() {

            _logger.info("[{}] Started polling for changes on topics [{}]", _serviceName, Arrays.toString(subscribedChangeLogs));

            if (mdcContext != null) {
               MDC.setContextMap(mdcContext);
            }

            try {
               pollChangesTask();
            } finally {
               MDC.clear();
            }

            // Reached only when the loop returns normally; an Error rethrown from the loop skips
            // this reset.
            _sequenceToken = null;
            
            _logger.info("[{}] Stopped polling for changes on topics [{}]", _serviceName, Arrays.toString(subscribedChangeLogs));
         }

         @Override
         public String toString() {
            return _serviceName;
         }

      });
   }

   /**
    * Runs under the same lock that the polling thread holds while it checks for interruption and
    * stores a new sequence. The token read here is therefore final: a change set that arrives
    * after the cancel is dropped and cannot overwrite it. If the exchange throws, stop is never
    * reached and this poller keeps running. The returned poller must still be started by the
    * caller.
    */
   synchronized ChangeLogCollectorPoller exchangeChangePoller(
         final ChangeDemultiplexer newChangeDemultiplexer,
         final ListenerSpec newListenerSpec) {

      assert newChangeDemultiplexer != null;
      assert newListenerSpec != null;

      final String exchangedSequenceToken = 
            exchangeSequenceToken(
                  _sequenceToken, 
                  newListenerSpec.getChangeLogsToAdd(), 
                  newListenerSpec.getChangeLogsToRemove());

      // Intrinsic locks are reentrant, so calling the synchronized stop while already holding the
      // lock does not block.
      stop();

      return new ChangeLogCollectorPoller(
            exchangedSequenceToken, 
            _serviceName,
            _pollingExecutor, 
            _pollingInterval, 
            _changeLogCollector, 
            newChangeDemultiplexer);
   }
   
   /**
    * cancel(true) interrupts the polling thread if it is running, which the loop observes in its
    * lock-guarded check, in sleep or in the back-off. Clearing the field makes a second stop do
    * nothing.
    */
   synchronized void stop() {
      
      if (_pollingTask != null) {
         _logger.debug("[{}] Stopping polling for changes", _serviceName);
         _pollingTask.cancel(true);
         _pollingTask = null;
      }
   }

   @Override
   public String toString() {
      return String.format(
            "%s(%s)", 
            getClass().getSimpleName(), 
            _serviceName);
   }

   /**
    * Any exception from the collector is logged and rethrown unchanged to the caller of start.
    */
   private String initializeSequenceToken(final ChangeLog[] changeLogsToSubscribe) {
      
      assert changeLogsToSubscribe != null;
      assert changeLogsToSubscribe.length > 0;
      
      String initialSequenceToken = null;
      
      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "[{}] Sync current sequence for change logs [{}]", 
               _serviceName, 
               Arrays.toString(changeLogsToSubscribe));
      }

      try {
         initialSequenceToken = _changeLogCollector.initializeSequence(changeLogsToSubscribe);
      } catch (Exception e) {
         _logger.error("[{}] Error while initializing sequence", _serviceName, e);
         throw e;
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "[{}] Synced current sequence for change logs [{}] to [{}]", 
               _serviceName, 
               Arrays.toString(changeLogsToSubscribe),
               initialSequenceToken);
      }

      return initialSequenceToken;
   }
   
   /**
    * Same pattern as initializeSequenceToken: the collector maps the current token plus added and
    * removed change logs to a new token, and failures are logged and rethrown to
    * exchangeChangePoller.
    */
   private String exchangeSequenceToken(
         final String currentSequenceToken, 
         final ChangeLog[] changeLogsToAdd, 
         final ChangeLog[] changeLogsToRemove) {

      assert currentSequenceToken != null;
      assert changeLogsToAdd != null;
      assert changeLogsToRemove != null;

      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "[{}] Exchanging current sequence [{}], adding ChangeLogs [{}] and removing ChangeLogs [{}]",
               _serviceName,
               currentSequenceToken,
               changeLogsToAdd,
               changeLogsToRemove);
      }

      String exchangedSequenceToken = null;
      try {
         exchangedSequenceToken = 
               _changeLogCollector.exchangeSequence(
                     currentSequenceToken, 
                     changeLogsToAdd, 
                     changeLogsToRemove);
         
      } catch (Exception e) {
         _logger.error(
               "[{}] Error while exchanging sequence [{}]", 
               _serviceName, 
               currentSequenceToken, 
               e);
         throw e;
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "[{}] Exchanged sequence token [{}] for new token [{}]",
               _serviceName,
               currentSequenceToken,
               exchangedSequenceToken);
      }

      return exchangedSequenceToken;
   }

   /**
    * connectionErrors counts consecutive temporary errors only. A successful notify resets it, so
    * the retry budget applies per run of failures and not per poller lifetime.
    */
   private void pollChangesTask() {

      byte connectionErrors = 0;

      while (!Thread.currentThread().isInterrupted()) {

         try {

            // Blocks in the collector until changes arrive or it throws; the volatile token read
            // here is the one the last successful iteration stored.
            final ChangeSet changeSet = waitForChanges(_sequenceToken);

            // The interrupt check and the token store form one step under the instance lock, so
            // they cannot interleave with exchangeChangePoller or stop.
            synchronized (this) {

               // Check whether task was canceled while waiting for changes, canceling happens when
               // - stopping the complete task
               // - a sequence token is exchanged
               if (Thread.currentThread().isInterrupted()) {
                  return;
               }

               _sequenceToken = changeSet.getSequence();
            }

            // Notification runs outside the lock, so exchangeChangePoller and stop can proceed
            // while listeners handle the change set.
            _changeDemultiplexer.notifyForChanges(changeSet);

            connectionErrors = 0;

            // An interrupt during this sleep raises InterruptedException, which ends the loop
            // through the first catch.
            Thread.sleep(_pollingInterval);

         } catch (final InterruptedException ie) {

            if (_logger.isDebugEnabled()) {
               _logger.debug(
                     "[{}] Polling for changes was interrupted: {} {}",
                     _serviceName, 
                     ie.getClass().getName(), 
                     ie.getMessage(),
                     ie);
            }

            return;

         } catch (final SequenceExpiredException see) {
            
            // Reports the expiry to the demultiplexer unless the poller has been canceled, then
            // ends the loop.
            notifySequenceExpiredError(see);
            
            return;

         } catch (final WaitForChangesCanceledException we) {

            if (_logger.isDebugEnabled()) {
               _logger.debug(
                     "[{}] Polling for changes was canceled (probably due to exchange of a sequence token), "
                           + "a new poll (with the exchanged token) should be attempted: {} {}",
                     _serviceName,
                     we.getClass().getName(),
                     we.getMessage(),
                     we);
            }

            return;

         } catch (final Exception e) {

            // Only errors that exceptionIndicatesTemporaryError accepts are retried, while fewer
            // than 15 have occurred in a row. Example: the first error makes the count 1 and waits
            // 5 s; the fifth waits 10 s; the tenth waits 30 s.
            if (connectionErrors < TEMPORARY_ERROR_BACKOFF_RETRY_COUNT && exceptionIndicatesTemporaryError(e)) {

               connectionErrors++;

               try {

                  backOffOnTemporaryError(connectionErrors, e);
               } catch (final InterruptedException ie) {

                  if (_logger.isDebugEnabled()) {
                     _logger.debug(
                           "[{}] Retry of polling for changes was interrupted: {} {}",
                           _serviceName,
                           ie.getClass().getName(), 
                           ie.getMessage(),
                           ie);
                  }

                  return;

               }

            } else {

               // Reached for a non-temporary error, or for a temporary one once 15 consecutive
               // retries are used up.
               notifyFatalError(e);

               return;
            }

         } catch (final Throwable t) {

            // Abort on unexpected internal errors, e.g. JVM errors
            _logger.error(
                  "[{}] Polling for changes terminated because of an internal error",
                  _serviceName,
                  t);

            // Only Errors reach this branch, since every Exception is caught above. Rethrowing
            // ends the task with the Error recorded in its Future.
            throw t;
         }
      }
   }

   /**
    * Logs the change counts at debug level and the full change set only at trace level.
    */
   private ChangeSet waitForChanges(String seqToken) 
   throws SequenceExpiredException, WaitForChangesCanceledException {

      _logger.debug(
            "[{}] Get changes for sequence {}", 
            _serviceName, 
            seqToken);

      final ChangeSet changeSet = _changeLogCollector.waitForChanges(seqToken);

      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "[{}] Received [{}] ResourceChanges and [{}] AlarmChanges for sequence [{}]",
               _serviceName,
               changeSet.getResourceChanges().size(),
               changeSet.getAlarmChanges().size(),
               seqToken);
      }

      if (_logger.isTraceEnabled()) {
         _logger.trace(
               "[{}] Received changes for sequence {}: {}", 
               _serviceName,
               seqToken,
               changeSet);
      }

      return changeSet;
   }

   /**
    * The interrupt check runs under the lock, so a concurrent stop or exchange has either already
    * interrupted this thread, in which case the expiry is only warned, or has not, in which case
    * the demultiplexer receives an IllegalStateException asking for re-subscription.
    */
   private void notifySequenceExpiredError(SequenceExpiredException see) {

      synchronized (this) {
         // Check if canceled by interrupt
         if (Thread.currentThread().isInterrupted()) {

            _logger.warn(
                  "[{}] Expired sequence token [{}] was detected during polling for changes: {} {}",
                  _serviceName,
                  _sequenceToken,
                  see.getClass().getName(),
                  see.getMessage(),
                  see);

            return;
         }
      }

      _logger.error(
            "[{}] Polling changes terminated because the sequence token [{}] has expired: {} {}",
            _serviceName,
            _sequenceToken,
            see.getClass().getName(),
            see.getMessage(),
            see);

      _changeDemultiplexer.notifyFatalError(
            new IllegalStateException(
                  "Changes lost because of an expired sequence token, please re-subscribe", 
                  see));
   }
   
   /**
    * Same interrupt guard as notifySequenceExpiredError: a canceled poller only logs a warning,
    * and a live one reports an IllegalStateException wrapping the cause.
    */
   private void notifyFatalError(Exception e) {
      
      synchronized (this) {
         // Check if canceled by interrupt
         if (Thread.currentThread().isInterrupted()) {

            _logger.warn(
                  "[{}] Unexpected error occurred during polling for changes: {} {}",
                  _serviceName,
                  e.getClass().getName(),
                  e.getMessage(),
                  e);

            return;
         }
      }

      _logger.error(
            "[{}] Polling for changes terminated because of an unexpected error: {} {}",
            _serviceName,
            e.getClass().getName(), 
            e.getMessage(),
            e);

      _changeDemultiplexer.notifyFatalError(
            new IllegalStateException(
                  "Polling for changes terminated because of an unexpected error, please re-subscribe", 
                  e));
   }

   /**
    * Examples: an UnexpectedStatusCodeException with status 503 is temporary, and any other status
    * is not. A ConnectionException counts only if caused by SocketTimeoutException, a vmomi
    * TransportProtocolException only if caused by NoHttpResponseException. A vapi
    * TransportProtocolException counts unless it is an SslException or its cause is one of the
    * listed types. Every other exception returns false.
    */
   private static boolean exceptionIndicatesTemporaryError(final Exception e) {

      if (e instanceof UnexpectedStatusCodeException) {
         return ((UnexpectedStatusCodeException) e).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE;
   
      } else if (e instanceof ConnectionException) {
         return e.getCause() instanceof SocketTimeoutException;
   
      } else if (e instanceof TransportProtocolException) {
         return e.getCause() instanceof NoHttpResponseException;
      
      } else if (e instanceof com.vmware.vapi.client.exception.TransportProtocolException) {
         return !(e instanceof SslException)
               && !(e.getCause() instanceof UnknownHostException)
               && !(e.getCause() instanceof InterruptedIOException)
               && !(e.getCause() instanceof HttpException)
               && !(e.getCause() instanceof ParseException)
               && !(e.getCause() instanceof CoreException);
      }
      
      return false;
   }

   /**
    * connectionErrors arrives already incremented, so it ranges from 1 to 15: counts 1–4 wait 5 s,
    * 5–9 wait 10 s and 10–15 wait 30 s. Fifteen consecutive errors therefore wait 4×5 + 5×10 +
    * 6×30 = 250 s in total.
    */
   private void backOffOnTemporaryError(int connectionErrors, Exception e) 
         throws InterruptedException {

      final long backOffTimeSec;

      if (connectionErrors < 5) {
         backOffTimeSec = 5;
      } else if (connectionErrors < 10) {
         backOffTimeSec = 10;
      } else {
         backOffTimeSec = 30;
      }

      _logger.info(
            "[{}] Connection error while reading changes: {} {}. Will retry after {} seconds.",
            _serviceName,
            e.getClass().getName(), 
            e.getMessage(), 
            backOffTimeSec);

      // The stack trace is logged only at debug level; the info line above carries just the class
      // and message.
      _logger.debug("", e);

      // Interruption here throws InterruptedException to pollChangesTask, which ends the loop.
      Thread.sleep(TimeUnit.SECONDS.toMillis(backOffTimeSec));
   }
   
}
