/*
 * Wraps a remote change-log collector stub in a non-blocking client: subscribe and unsubscribe
 * send an initialize or exchange request, and waitForChanges long-polls with the current sequence
 * token, with results delivered through AsyncCallback. Three atomic fields are shared by callers
 * and stub callbacks: the sequence token, a flag marking a subscription request in flight, and a
 * single slot for one queued modification. A modification that arrives while another is in flight
 * is parked in that slot and started when the first completes, so subscription requests reach the
 * server one at a time. A subscription must succeed before waitForChanges can run, and a token
 * change made by a subscription turns an older poll's result into a cancellation.
 */
package com.vmware.cdc.client.vcenter;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.vcenter.listener.vmomi.VmomiServiceStubFactory;
import com.vmware.vim.binding.vim.cdc.ChangeLogCollector;
import com.vmware.vim.binding.vim.cdc.ChangeSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncVmomiChangeLogCollector {

    private static final Logger _logger
            = LoggerFactory.getLogger(AsyncVmomiChangeLogCollector.class);

    /*
     * IDs of the CDCChangeLogCollector managed object on the server.
     */
    private static final String CHANGE_LOG_COLLECTOR_TYPE_NAME = "CDCChangeLogCollector";
    private static final String CHANGE_LOG_COLLECTOR_MO_NAME = "ChangeLogCollector";

    /**
     * Each constant maps to the change-log name sent to the server, e.g. ALARM_STATUS yields
     * "alarmStatus" from value().
     */
    public static enum ChangeLog {
        INVENTORY("inventory"), ALARM_STATUS("alarmStatus");

        private final String _value;

        private ChangeLog(String value) {
            assert value != null;
            _value = value;
        }

        public String value() {
            return _value;
        }
    }

    private final ChangeLogCollector _stub;
    /**
     * Last sequence token accepted from the server; it is null until the first subscription
     * succeeds, and it decides between initializeSequence and exchangeSequence.
     */
    private final AtomicReference<String> _sequenceToken
            = new AtomicReference<String>();
    /**
     * True while a subscribe or unsubscribe request is outstanding; while it is set,
     * waitForChanges returns false and poll results already in flight are reported as cancelled.
     */
    private final AtomicBoolean _pendingSubscription
            = new AtomicBoolean(false);
    /**
     * Holds at most one modification waiting for the in-flight request; queuing a second one makes
     * modifySubscription throw IllegalStateException.
     */
    private final AtomicReference<Runnable> _scheduledModify
            = new AtomicReference<Runnable>();

    public AsyncVmomiChangeLogCollector(VmomiServiceStubFactory vmomiServiceStubFactory) {
        if (vmomiServiceStubFactory == null) {
            throw new IllegalArgumentException("Argument 'vmomiServiceStubFactory'"
                    + " must not be null.");
        }
        // The stub is bound once to this fixed reference, so every call made by this instance
        // targets the same server object.
        ManagedObjectReference moRef
                = new ManagedObjectReference(CHANGE_LOG_COLLECTOR_TYPE_NAME,
                CHANGE_LOG_COLLECTOR_MO_NAME,
                null);
        _stub = vmomiServiceStubFactory.createServiceStub(ChangeLogCollector.class,
                moRef);
    }

    public void subscribe(ChangeLog changeLog,
                          final AsyncCallback<Void> callback) {
        if (changeLog == null) {
            throw new IllegalArgumentException("Argument 'changeLog' must no be null.");
        }
        validateCallback(callback);
        modifySubscription(new String[]{changeLog.value()}, null, callback);
    }

    /**
     * Converts each constant to its wire name in order, e.g. {INVENTORY, ALARM_STATUS} becomes
     * {"inventory", "alarmStatus"}; a null element throws NullPointerException inside the loop.
     */
    public void subscribe(ChangeLog[] changeLogs,
                          AsyncCallback<Void> callback) {
        if (changeLogs == null || changeLogs.length == 0) {
            throw new IllegalArgumentException("Argument 'changeLogs' must no be"
                    + " null or empty.");
        }
        validateCallback(callback);

        String[] changeLogNames = new String[changeLogs.length];
        for (int i = 0; i < changeLogs.length; ++i) {
            changeLogNames[i] = changeLogs[i].value();
        }

        modifySubscription(changeLogNames, null, callback);
    }

    public void unsubscribe(ChangeLog changeLog,
                            final AsyncCallback<Void> callback) {
        if (changeLog == null) {
            throw new IllegalArgumentException("Argument 'changeLog' must no be null.");
        }
        // Unsubscribing is accepted once a subscription is in flight or has completed, since only
        // then is there a sequence to exchange.
        if (!_pendingSubscription.get() && _sequenceToken.get() == null) {
            throw new IllegalStateException("Method subscribe()"
                    + " must be called before modifying subscription.");
        }
        validateCallback(callback);
        modifySubscription(null, new String[]{changeLog.value()}, callback);
    }

    private void modifySubscription(final String[] add, final String[] remove,
                                    final AsyncCallback<Void> callback) {
        // The compareAndSet claims the in-flight flag: the winner sends at once, while a loser
        // wraps its request in a Runnable for the scheduled slot.
        if (_pendingSubscription.compareAndSet(false, true)) {
            executeSubscription(add, remove, callback);
        } else {
            Runnable modifyTask = new Runnable() {
                @Override
                public void run() {
                    executeSubscription(add, remove, callback);
                }
            };
            if (!_scheduledModify.compareAndSet(null, modifyTask)) {
                throw new IllegalStateException("Cannot schedule more than one"
                        + " subcription modification.");
            }
            // Checks again right after queuing, in case the in-flight request finished between the
            // failed compareAndSet and the store; otherwise the task would wait for a completion
            // that may never come.
            executeIfScheduledModify();
        }
    }

    private void executeSubscription(String[] add, String[] remove,
                                     AsyncCallback<Void> callback) {
        // The token is read at send time, not at queue time, so a queued change is exchanged
        // against the token returned by the request before it; with no token yet, only the
        // additions are sent.
        String sequence = _sequenceToken.get();
        if (sequence == null) {
            _stub.initializeSequence(add, getSubscriptionFuture(callback));
        } else {
            _stub.exchangeSequence(sequence, add, remove,
                    getSubscriptionFuture(callback));
        }
    }

    private ChangeLogFuture<String> getSubscriptionFuture(final AsyncCallback<Void> callback) {
        return new ChangeLogFuture<String>() {
            @Override
            public void set(String sequence) {
                _logger.info("Sequence token set to: {}", sequence);
                // The token is stored and the flag cleared before the queued modification starts,
                // so that request exchanges against this new token rather than the old one.
                _sequenceToken.set(sequence);
                _pendingSubscription.set(false);
                executeIfScheduledModify();
                callback.onResult(null);
            }

            @Override
            public void setException(Exception e) {
                _logger.error("Error during subcription.", e);
                // A failure still runs the queued change, so its caller gets its own callback.
                _pendingSubscription.set(false);
                executeIfScheduledModify();
                callback.onException(e);
            }
        };
    }

    private void executeIfScheduledModify() {
        // The queued task runs only if this thread can claim the in-flight flag, and getAndSet
        // takes it atomically so two completing threads cannot both run it; if the slot was
        // emptied before the claim, the flag is released again.
        if (_scheduledModify.get() != null
                && _pendingSubscription.compareAndSet(false, true)) {
            Runnable modifyTask = _scheduledModify.getAndSet(null);
            if (modifyTask != null) {
                modifyTask.run();
            } else {
                _pendingSubscription.set(false);
            }
        }
    }

    /**
     * Returns false without calling the server while a subscription change is in flight, so the
     * caller can retry later; returns true once the poll has been sent.
     */
    public boolean waitForChanges(final AsyncCallback<ChangeSet> callback) {
        validateCallback(callback);
        if (_pendingSubscription.get()) {
            return false;
        }
        // The token is captured here so the result handler can tell whether it is still current
        // when the change set arrives.
        final String sequenceToken = _sequenceToken.get();
        if (sequenceToken == null) {
            throw new IllegalStateException("Method subscribe()"
                    + " must be called before waitForChanges()");
        }
        _stub.waitForChanges(sequenceToken, new ChangeLogFuture<ChangeSet>() {
            @Override
            public void set(ChangeSet changes) {
                // A subscription change started after this poll means the change set may not match
                // the new subscription, so it is reported as cancelled.
                if (_pendingSubscription.get()) {
                    callback.onCancelled();
                    return;
                }
                // compareAndSet advances the token only if nothing replaced it since the poll
                // began; e.g. if a subscription stored a newer token meanwhile, this result is
                // dropped as cancelled and the newer token is kept.
                if (_sequenceToken.compareAndSet(sequenceToken, changes.getSequence())) {
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Received change set: {}", changes);
                    }
                    callback.onResult(changes);
                } else {
                    callback.onCancelled();
                }
            }

            @Override
            public void setException(Exception e) {
                // InvalidArgument from the server is surfaced as SequenceExpiredException carrying
                // the token that was used, and RequestCanceled maps to onCancelled.
                if (e instanceof InvalidArgument) {
                    _logger.warn("Sequence token expired: {}", sequenceToken, e);
                    callback.onException(new SequenceExpiredException(sequenceToken));
                } else if (e instanceof RequestCanceled) {
                    callback.onCancelled();
                } else {
                    _logger.warn("Exception during waitForChanges() call with sequence: {}",
                            sequenceToken,
                            e);
                    callback.onException(e);
                }
            }
        });
        return true;
    }

    private <T> void validateCallback(AsyncCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Argument callback must no be null.");
        }
    }


    /**
     * Adapts the stub's Future to one-shot completion handlers: subclasses implement only set(T)
     * and setException, and every other Future method throws UnsupportedOperationException.
     */
    private static abstract class ChangeLogFuture<T> implements Future<T> {


        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public boolean isDone() {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException,
                TimeoutException {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public void set() {
            throw new UnsupportedOperationException("Method is not supported and"
                    + " should never be called.");
        }

        @Override
        public abstract void set(T value);

        @Override
        public abstract void setException(Exception e);
    }
}
