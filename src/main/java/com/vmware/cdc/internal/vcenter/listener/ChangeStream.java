/*
 * Runs a background loop that reads change sets from a ChangeLogCollector and passes them to a
 * ChangeObserver built from the committed ListenerSpec. commit submits the loop to the executor,
 * and close cancels it with interruption; both are synchronized and share _pollingTask. The loop
 * first gets a sequence token for the subscribed change logs, then repeatedly waits for changes
 * after that token, advances it and notifies the listeners, sleeping the polling interval between
 * rounds. Temporary connection errors are retried with growing back-off up to a fixed count. An
 * expired token or any other Exception ends the loop after the listeners get onError.
 */
package com.vmware.cdc.internal.vcenter.listener;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector.ChangeLog;
import com.vmware.cdc.internal.vcenter.ChangeSet;
import com.vmware.cdc.vcenter.listener.ChangeNotifier;
import com.vmware.cdc.vcenter.listener.ListenerSpecBuilder;
import com.vmware.vapi.CoreException;
import com.vmware.vapi.client.exception.SslException;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for subscribing to ResourceChanges and AlarmChanges in a ChangeStream.
 * Allows subscribing for all changes of a certain type. Subscriptions must be made before the
 * ChangeStream is committed. After closing a ChangeStream, changes will no longer be 
 * observed.
 * 
 */
public final class ChangeStream implements ChangeNotifier {

    private static final Logger _logger = LoggerFactory.getLogger(ChangeStream.class);

    private final String _serviceName;
    private final ChangeLogCollector _changeLogCollector;
    private final ExecutorService _pollingExecutor;
    private final long _pollingInterval;
    /**
     * Caps consecutive temporary errors that are retried; the counter is a byte, and 15 fits
     * easily.
     */
    private static final byte BACKOFF_RETRY_COUNT = 15;
    /**
     * Non-null from a commit until close, and read and written only inside the synchronized commit
     * and close.
     */
    private Future<?> _pollingTask = null;

    /**
     * Create a new ChangeStream.
     * @param serviceName The name of this service, used in log messages.
     * @param changeLogCollector ChangeLogCollector to read the change logs from.
     * @param pollingExecutor Service for executing a polling task in the background.
     * @param pollingInterval Interval in milliseconds to poll the change stream for new events.
     */
    public ChangeStream(String serviceName, ChangeLogCollector changeLogCollector, ExecutorService pollingExecutor, long pollingInterval) {
        assert serviceName != null;
        assert changeLogCollector != null;
        assert pollingExecutor != null;
        assert pollingInterval > 0;

        _serviceName = serviceName;
        _changeLogCollector = changeLogCollector;
        _pollingExecutor = pollingExecutor;
        _pollingInterval = pollingInterval;
    }

    @Override
    public ListenerSpecBuilder listeners() {
        return new ListenerSpecBuilder(this);
    }

    /**
     * Commit a change stream. A change stream can only be committed
     * once. If a commit is retried the UnsupportedOperationException is thrown.
     * 
     * @param listenerSpec The listeners to attach and notify on ResourceChanges and AlarmChanges.
     */
    public synchronized void commit(final ListenerSpec listenerSpec) {

        // Only a live task blocks a second commit; close resets this field to null, so a commit
        // after close submits a new polling task.
        if (_pollingTask != null) {
            throw new UnsupportedOperationException("Not possible to call commit more than once");
        }
        _logger.debug("[{}] Starting polling for changes", _serviceName);
        // The Runnable captures listenerSpec, and the ChangeObserver is built inside
        // pollChangesTask, so its constructor assertions run on the polling thread and not in
        // commit.
        _pollingTask = _pollingExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _logger.info("[{}] Started polling for changes on topics [{}]", _serviceName, Arrays.toString(listenerSpec.getChangeLogsToAdd()));
                pollChangesTask(listenerSpec);
                _logger.info("[{}] Stopped polling for changes on topics [{}]", 
                    _serviceName, 
                    Arrays.toString(listenerSpec.getChangeLogsToAdd()));
            }
            @Override
            public String toString() {
                return _serviceName;
            }
        });
    }

    /**
     * Stop polling.
     */
    @Override
    public synchronized void close() {
        if (_pollingTask != null) {
            _logger.debug("[{}] Stopping polling for changes", _serviceName);
            // cancel(true) interrupts the polling thread if it is running; the loop then exits at
            // its next interrupt check or when a sleep throws InterruptedException.
            _pollingTask.cancel(true);
            _pollingTask = null;
        }
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), _serviceName);
    }

    private void pollChangesTask(ListenerSpec listenerSpec) {

        // Null means no position yet, so the first round initializes the sequence instead of
        // fetching changes.
        String sequenceToken = null;
        //Count and keep track off errors related to connection and transport.
        byte connectionErrors = 0;
        // Created per polling task, so listener state is tied to this run of the loop.
        final ChangeObserver changeObserver = new ChangeObserver(listenerSpec);
        final ChangeLog[] subscribedChangeLogs = changeObserver.getSubscribedChangeLogs();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (sequenceToken == null) {
                    _logger.debug("[{}] Sync current sequence for change logs [{}]", _serviceName, Arrays.toString(subscribedChangeLogs));
                    // This round only sets the starting position and delivers nothing; changes
                    // arrive from the next round on.
                    sequenceToken = _changeLogCollector.initializeSequence(subscribedChangeLogs);
                    _logger.debug("[{}] Synced current sequence for change logs [{}] to [{}]",
                        _serviceName, subscribedChangeLogs, sequenceToken);
                } else {
                    _logger.debug("[{}] Get changes for sequence {}", _serviceName, sequenceToken);
                    final ChangeSet changeSet = _changeLogCollector.waitForChanges(sequenceToken);
                    _logger.debug("[{}] Received [{}] ResourceChanges and [{}] AlarmChanges for sequence {}",
                            _serviceName,
                            changeSet.getResourceChanges().size(),
                            changeSet.getAlarmChanges().size(),
                            sequenceToken);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("[{}] Received changes for sequence {}: {}", _serviceName, sequenceToken, changeSet);
                    }
                    // The token is advanced before listeners are notified, so changes that a
                    // listener fails on are not read again.
                    sequenceToken = changeSet.getSequence();
                    // Checked again after a possibly long wait so that changes received after
                    // close are not handed to listeners.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    changeObserver.notifyForChanges(this, changeSet);
                }
                //Setting connection errors back to zero.
                connectionErrors = 0;
                // Reached only after a successful round, and the counter is reset just before it,
                // so only consecutive failures count; an interval of 1000 puts at least one second
                // between successful collector calls, while failed rounds skip this sleep and use
                // the back-off instead.
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException ie) {
                _logger.debug("[{}] Polling for changes was interrupted: {} {}", _serviceName, ie.getClass().getName(), ie.getMessage(), ie);
                // Returning ends the task; the caught exception has already cleared the thread's
                // interrupt flag.
                return;
            } catch (SequenceExpiredException e) {
                _logger.error("[{}] Polling changes terminated because the sequence token [{}] has expired: {} {}", _serviceName, sequenceToken, e.getClass().getName(), e.getMessage(), e);
                // The token is not re-initialized here; listeners are told the stream has stopped
                // and must subscribe again.
                changeObserver.notifyFatalError(this, new IllegalStateException("Changes lost because of an expired sequence token, please re-subscribe", e));
                return;
            } catch (Exception e) {
                // Failures 1 to 15 in a row are retried with the same token; on the 16th,
                // connectionErrors is already 15, so the loop ends with a fatal error.
                if (connectionErrors < BACKOFF_RETRY_COUNT
                        && exceptionIndicatesTemporaryError(e)) {
                    connectionErrors++;
                    try {
                        backOffOnTemporaryError(connectionErrors, e);
                    } catch (InterruptedException ie) {
                        _logger.debug("[{}] Retry of polling for changes was interrupted: {} {}", _serviceName, ie.getClass().getName(), ie.getMessage(), ie);
                        return;
                    }
                } else {
                    _logger.error("[{}] Polling for changes terminated because of an unexpected error: {} {}", _serviceName, e.getClass().getName(), e.getMessage(), e);
                    changeObserver.notifyFatalError(this, new IllegalStateException("Polling for changes terminated because of an unexpected error, please re-subscribe", e));
                    return;
                }
            } catch (Throwable t) {
                _logger.error("[{}] Polling for changes terminated because of an internal error", _serviceName, t);
                throw t;
            }
        }
    }

    /**
     * Treats as temporary only an HTTP 503, a vmomi ConnectionException caused by a socket
     * timeout, a vmomi TransportProtocolException caused by a missing HTTP response, or a vapi
     * TransportProtocolException that is not SSL-related and whose cause is none of the listed
     * types; all others return false.
     */
    private static boolean exceptionIndicatesTemporaryError(Exception e) {
        if (e instanceof UnexpectedStatusCodeException) {
            return ((UnexpectedStatusCodeException) e).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE;
        }
        if (e instanceof ConnectionException) {
            return e.getCause() instanceof SocketTimeoutException;
        }
        if (e instanceof TransportProtocolException) {
            return e.getCause() instanceof NoHttpResponseException;
        }
        // Written fully qualified because its simple name clashes with the imported vmomi
        // TransportProtocolException.
        if (e instanceof com.vmware.vapi.client.exception.TransportProtocolException) {
            return !(e instanceof SslException)
                && !(e.getCause() instanceof UnknownHostException)
                && !(e.getCause() instanceof InterruptedIOException)
                && !(e.getCause() instanceof HttpException)
                && !(e.getCause() instanceof ParseException)
                && !(e.getCause() instanceof CoreException);
        }
        return false;
    }

    private void backOffOnTemporaryError(int connectionErrors, Exception e) throws InterruptedException {
        long backOffTimeSec;
        // Failures 1 to 4 wait 5 s, 5 to 9 wait 10 s, and 10 to 15 wait 30 s, so 15 failures in a
        // row wait 20 + 50 + 180 = 250 s in total before the 16th ends polling.
        if (connectionErrors < 5) {
            backOffTimeSec = 5;
        } else if (connectionErrors < 10) {
            backOffTimeSec = 10;
        } else {
            backOffTimeSec = 30;
        }
        _logger.info("[{}] Connection error while reading changes: {} {}. Will retry after {} seconds.",
            _serviceName, e.getClass().getName(), e.getMessage(), backOffTimeSec);
        // The stack trace is logged only at debug level, while the info line above carries just
        // the class and message.
        _logger.debug("", e);
        // An interrupt during this wait throws to the caller, which ends the polling task.
        Thread.sleep(TimeUnit.SECONDS.toMillis(backOffTimeSec));
    }
}
