package com.vmware.cdc.internal.provider.transport.vapi;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.provider.ChangeEvent;
import com.vmware.cdc.provider.ChangeList;
import com.vmware.cdc.provider.ChangeLog;
import com.vmware.cdc.provider.transport.ChangeLogResolver;
import com.vmware.cdc.transport.vapi.ChangeLogProvider;
import com.vmware.cdc.transport.vapi.ChangeLogTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ChangeLog Provider implementation. Pending {@link #getChanges} requests
 * are monitored and completed by a dedicated monitor thread.
 */
public final class ChangeLogProviderImpl
        implements ChangeLogProvider, Runnable {

    private static Logger _logger = LoggerFactory.getLogger(ChangeLogProviderImpl.class);

    private final ChangeLogResolver _changeLogResolver;

    /**
     * The maximum number of invocations that can be under monitoring at any one
     * time.
     */
    private final int _maxConcurrentInvocations;

    /**
     * The interval between successive reevaluation of pending invocations
     */
    private final long _pollIntervalMs;

    /**
     * Upon an initial call to {@link #getChanges}, the request is queued for
     * polling in the pending invocations. The behaviour of polling depends on
     * {@link #_maxPollCount}:
     * <ul>
     * <li>When the latter is 1, the invocation is completed after the first
     * poll, independently if it has found anything.</li>
     * <li>Otherwise, the invocation is completed only after changes have been
     * retrieved, or when the poll count has been reached.</li>
     * </ul>
     * In implementation terms, the monitor thread takes the invocation from the
     * queue, checks it, and places it to the back of the pending invocations if
     * it hasn't been resolved yet.
     */
    private final int _maxPollCount;

    /**
     * The max number of changes with which to respond to the getChanges call
     */
    private final int _maxChanges;

    /**
     * getChanges calls pending to be resolved
     */
    private final BlockingQueue<GetChangesInvocation> _pendingInvocations;

    /**
     * The current number of pending invocations. We want to make sure that they
     * are no more than {@code maxConcurrentInvocations}.
     */
    private final AtomicInteger _pendingInvocationCount;

    /**
     * Flag set when the monitor is handed to its executor, and cleared when
     * it exits.
     */
    private final AtomicBoolean _monitorIsAlive;

    /**
     * @param changeLogResolver
     *            the {@code ChangeLogResolver} used to resolve the
     *            {@code ChangeLog} from which to retrieve events
     * @param executor
     *            executor used for running the monitor thread
     * @param maxConcurrentInvocations
     *            maximum number of invocations that can be under monitoring at
     *            any one time
     * @param pollIntervalMs
     *            interval between monitor thread iterations
     * @param maxPollCount
     *            the number of polls that should be done before completing a
     *            request
     * @param maxChanges
     *            the maximum number of changes to retrieve as part of a
     *            single-poll
     */
    public ChangeLogProviderImpl(
            final ChangeLogResolver changeLogResolver,
            final Executor executor,
            final int maxConcurrentInvocations,
            final long pollIntervalMs,
            final int maxPollCount,
            final int maxChanges) {
        assert changeLogResolver != null;
        assert executor != null;
        assert maxConcurrentInvocations > 0;
        assert pollIntervalMs > 0;
        assert maxPollCount > 0;
        assert maxChanges > 0;

        _changeLogResolver = changeLogResolver;
        _maxConcurrentInvocations = maxConcurrentInvocations;
        _pollIntervalMs = pollIntervalMs;
        _maxPollCount = maxPollCount;
        _maxChanges = maxChanges;
        // Capacity matches the admission limit, so the monitor can always put back every
        // invocation it drained.
        _pendingInvocations = new ArrayBlockingQueue<GetChangesInvocation>(
                maxConcurrentInvocations);
        _pendingInvocationCount = new AtomicInteger(0);
        _monitorIsAlive = new AtomicBoolean(true);
        // The monitor starts from the constructor; getChanges calls that arrive before its thread
        // runs are queued for it.
        executor.execute(this);
    }

    @Override
    public void getChanges(
            final String sequenceToken,
            final AsyncContext<ChangeLogTypes.ChangeList> context) {
        assert sequenceToken != null;
        assert context != null;
        final ChangeLog changeLog = _changeLogResolver.fromInvocationContext(
                context.getInvocationContext());

        // Without the monitor nobody would complete the invocation.
        if (!_monitorIsAlive.get()) {
            context.setError(
                    newInternalError(
                            "Monitor of long-running ChangeLog operations is " +
                            "dead.",
                            "error.cdc.monitorDead"));
            return;
        }

        // Put a limit on the concurrent invocations.
        final int count = _pendingInvocationCount.incrementAndGet();
        if (count > _maxConcurrentInvocations) {
            _pendingInvocationCount.decrementAndGet();
            context.setError(
                    newInternalError(
                            "Too many concurrent invocations",
                            "error.cdc.tooManyConcurrentInvocations"));
            return;
        }

        final GetChangesInvocation invocation = new GetChangesInvocation(
                changeLog, sequenceToken, context, _maxPollCount, _maxChanges);
        // The queue has capacity _maxConcurrentInvocations and the counter check above keeps
        // admitted invocations at or below it, so add should not overflow; the monitor re-adds
        // unresolved ones without touching the counter.
        _pendingInvocations.add(invocation);
    }

    @Override
    public void getCurrentSequence(final AsyncContext<String> context) {
        assert context != null;
        final ChangeLog changeLog = _changeLogResolver.fromInvocationContext(
                context.getInvocationContext());
        final String sequence = changeLog.getCurrentSequence();
        context.setResult(sequence);
    }

    private static ChangeLogTypes.ChangeList toVapiChangeList(
            final ChangeList changeList) {
        assert changeList != null;
        final List<ChangeLogTypes.ChangeEvent> vapiChanges =
                new ArrayList<ChangeLogTypes.ChangeEvent>(changeList.getChanges().size());
        for (final ChangeEvent changeEvent : changeList.getChanges()) {
            final ChangeLogTypes.ChangeEvent vapiChangeEvent =
                    toVapiChangeEvent(changeEvent);
            vapiChanges.add(vapiChangeEvent);
        }
        final ChangeLogTypes.ChangeList vapiChangeList =
                new ChangeLogTypes.ChangeList();
        vapiChangeList.setChanges(vapiChanges);
        vapiChangeList.setSequence(changeList.getSequence());
        return vapiChangeList;
    }

    private static ChangeLogTypes.ChangeEvent toVapiChangeEvent(
            final ChangeEvent changeEvent) {
        assert changeEvent != null;
        final ChangeLogTypes.ChangeEvent vapiChangeEvent =
                new ChangeLogTypes.ChangeEvent();
        vapiChangeEvent.setKind(toVapiChangeKind(changeEvent.getKind()));
        vapiChangeEvent.setResource(changeEvent.getResource());
        vapiChangeEvent.setProperties(changeEvent.getProperties());
        vapiChangeEvent.setParentResources(changeEvent.getParentResources());
        return vapiChangeEvent;
    }

    private static ChangeLogTypes.ChangeEvent.ChangeKind toVapiChangeKind(
            final ChangeEvent.ChangeKind changeKind) {
        assert changeKind != null;
        switch (changeKind) {
        case CREATE:
            return ChangeLogTypes.ChangeEvent.ChangeKind.CREATE;
        case DELETE:
            return ChangeLogTypes.ChangeEvent.ChangeKind.DELETE;
        case UPDATE:
            return ChangeLogTypes.ChangeEvent.ChangeKind.UPDATE;
        default:
            // Reached only if ChangeKind gains a value without a matching mapping here; poll turns
            // it into an error result.
            throw new IllegalArgumentException("Unsupported change kind: " + changeKind);
        }
    }

    /**
     * Instantiate a new vAPI exception indicating an invalid {@code token}.
     *
     * @param defaultMessage
     *            The default English-language exception message
     * @param messageKey
     *            The message key that can be used by clients to resolve
     *            internationalized messages
     * @param sequenceToken
     *            The sequence token
     * @return vAPI exception
     */
    private static InvalidArgument newInvalidToken(
            final String defaultMessage,
            final String messageKey,
            final String sequenceToken) {
        // The token is passed as the single message argument so clients can show which token was
        // rejected.
        final LocalizableMessage errMsg = new LocalizableMessage(messageKey,
                defaultMessage, Arrays.asList(sequenceToken));
        return new InvalidArgument(Arrays.asList(errMsg), null);
    }

    private static InternalServerError newInternalError(
            final String defaultMessage, final String messageKey) {
        final LocalizableMessage errMsg = new LocalizableMessage(messageKey,
                defaultMessage, Collections.emptyList());
        return new InternalServerError(Arrays.asList(errMsg), null);
    }

    @Override
    public void run() {
        _monitorIsAlive.set(true);
        _logger.info("Monitoring long-running ChangeLog operations ...");
        try {
            monitorPendingInvocations();
        } catch (InterruptedException ex) {
            _logger.info("Monitoring long-running ChangeLog operations interrupted");
            // Restore the interrupt status so the executor thread can see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            _logger.error("Monitoring long-running ChangeLog operations killed by unexpected error", ex);
        }
        // Cleared on interrupt or unexpected error so later getChanges calls fail fast instead of
        // waiting forever; invocations already queued are not completed.
        _monitorIsAlive.set(false);
    }

    /**
     * This is the monitor thread body. It iteratively polls the pending
     * invocations, completes the ones that are ready and queues the others
     * again.
     *
     * @throws InterruptedException
     */
    private void monitorPendingInvocations() throws InterruptedException {
        final List<GetChangesInvocation> invocations =
                new ArrayList<GetChangesInvocation>(_maxConcurrentInvocations);

        for (;;) {
            // take blocks until at least one invocation exists, then drainTo grabs the rest, so
            // one pass handles all pending work in order.
            invocations.add(_pendingInvocations.take());
            _pendingInvocations.drainTo(invocations);
            for (final GetChangesInvocation invocation : invocations) {
                final boolean ready = invocation.poll();
                if (ready) {
                    invocation.complete();
                    // The slot is released only on completion, not on requeue, so waiting
                    // invocations keep counting toward the limit.
                    _pendingInvocationCount.decrementAndGet();
                } else {
                    // Requeued at the back; these are only seen again after the sleep, which
                    // spaces polls by _pollIntervalMs.
                    _pendingInvocations.add(invocation);
                }
            }
            invocations.clear();
            // Wait before checking the pending invocations for new changes again.
            Thread.sleep(_pollIntervalMs);
        }
    }

    private static final class GetChangesInvocation {

        private final ChangeLog _changeLog;
        private final String _sequenceToken;
        private final AsyncContext<ChangeLogTypes.ChangeList> _context;
        private final int _maxPolls;
        private final int _maxChanges;

        /** Polls so far */
        private int _polls;

        /**
         * The changes that will happen once this invocation completes. Either
         * this or {@link #_error} should be non-null.
         */
        private ChangeList _result;

        /**
         * The error that will occur once this invocation completes. Either this
         * or {@link #_result} should be non-null.
         */
        private RuntimeException _error;

        GetChangesInvocation(
                final ChangeLog changeLog,
                final String sequenceToken,
                final AsyncContext<ChangeLogTypes.ChangeList> context,
                final int maxPolls,
                final int maxChanges) {
            assert changeLog != null;
            assert sequenceToken != null;
            assert context != null;
            assert maxPolls > 0;
            assert maxChanges > 0;
            _changeLog = changeLog;
            _sequenceToken = sequenceToken;
            _context = context;
            _maxPolls = maxPolls;
            _maxChanges = maxChanges;
            _polls = 0;
        }

        public boolean poll() {
            try {
                return pollImpl();
            } catch (RuntimeException ex) {
                _logger.error("Unexpected error while processing getChanges('{}')",
                        _sequenceToken,
                        ex);
                // Any other failure completes the invocation with the error, so one bad request
                // cannot stall or kill the monitor.
                _error = ex;
                return true;
            }
        }

        private boolean pollImpl() {
            // Counted before the fetch, so with _maxPolls of 3 an empty log answers on the third
            // poll with an empty list.
            _polls += 1;
            final ChangeList changes;
            try {
                changes = _changeLog.getChanges(_sequenceToken, _maxChanges);
            } catch (SequenceExpiredException e) {
                _error = newInvalidToken(e.getMessage(),
                        "error.cdc.sequenceTokenExpired",
                        _sequenceToken);
                return true;
            } catch (IllegalArgumentException e) {
                _error = newInvalidToken(e.getMessage(),
                        "error.cdc.invalidTokenFormat",
                        _sequenceToken);
                return true;
            }

            // An empty list on the last allowed poll is still a result, so the caller gets the
            // current sequence with no changes.
            if (changes.getChanges().isEmpty() && _polls < _maxPolls) {
                // No changes yet and polls left: keep the invocation pending
                return false;
            } else {
                _result = changes;
                return true;
            }
        }

        public void complete() {
            assert _result != null || _error != null;

            // Errors while delivering are only logged; a failing context must not stop the monitor
            // loop.
            try {
                if (_result != null) {
                    _context.setResult(toVapiChangeList(_result));
                } else {
                    _context.setError(_error);
                }
            } catch (RuntimeException t) {
                _logger.error("Unexpected error while returning result for getChanges('{}')",
                        _sequenceToken,
                        t);
            }
        }

    }

}
