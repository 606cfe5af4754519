/*
 * Adapts the generated VAPI change-log stub to the core ChangeLog interface. The constructor
 * builds the stub once, and each call forwards to it and converts the generated types into
 * ImmutableChangeList and ImmutableChangeEvent. An Unauthorized error never reaches the caller: it
 * yields the fixed sequence "0" or an empty list instead. An InvalidArgument error from getChanges
 * becomes SequenceExpiredException, so callers follow the reload path.
 */
package com.vmware.cdc.internal.client.transport.vapi;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.cdc.internal.ImmutableChangeList;
import com.vmware.cdc.transport.vapi.ChangeLogTypes;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthorized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VMODL2 proxy for the {@link ChangeLog} interface.
 *
 */
public final class VapiChangeLogProxy implements ChangeLog {

    private static final Logger _logger = LoggerFactory.getLogger(VapiChangeLogProxy.class);

    /**
     * Sequence handed to unauthorized callers; a later getChanges passes it to the stub like any
     * other token.
     */
    private static final String DUMMY_SEQUENCE = "0";
    /**
     * Its sequence equals DUMMY_SEQUENCE, so a caller who stays unauthorized keeps polling with
     * "0" and sees no events.
     */
    private static final ChangeList EMPTY_CHANGE_LIST =
            new ImmutableChangeList(DUMMY_SEQUENCE, Collections.<ChangeEvent>emptyList());

    private final com.vmware.cdc.transport.vapi.ChangeLog _stub;

    /**
     * Creates the proxy based on the specified {@link ApiProvider}. This provider must be
     * configured for the VAPI service with corresponding interface.
     *
     * @param vapiProvider a non-null {@link ApiProvider}
     */
    public VapiChangeLogProxy(final ApiProvider vapiProvider) {
        assert vapiProvider != null;

        this._stub = createStub(vapiProvider);
    }

    private static com.vmware.cdc.transport.vapi.ChangeLog createStub(final ApiProvider vapiProvider) {
        final StubFactory stubFactory = new StubFactory(vapiProvider);
        // Saves the caller's context class loader so it can be put back after stub creation.
        final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        // Stub creation runs with the loader of the generated interface set as the thread's
        // context class loader.
        Thread.currentThread().setContextClassLoader(com.vmware.cdc.transport.vapi.ChangeLog.class.getClassLoader());
        try {
            return stubFactory.createStub(com.vmware.cdc.transport.vapi.ChangeLog.class);
        } finally {
            // Runs even if createStub throws, so the calling thread never keeps the swapped
            // loader.
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }

    @Override
    public String getCurrentSequence() {
        try {
            return _stub.getCurrentSequence();
        } catch (final Unauthorized e) {
            _logger.debug("Return dummy change sequence because user is unauthorized");
            return DUMMY_SEQUENCE;
        }
    }

    @Override
    public ChangeList getChanges(final String sequenceToken) throws SequenceExpiredException {
        try {
            final ChangeLogTypes.ChangeList changes = _stub.getChanges(sequenceToken);
            return toCoreChangeList(changes);
        } catch (final InvalidArgument e) {
            // With debug enabled the full exception is logged; otherwise only its message is
            // logged, at warn level.
            final String msg = "Invalid token '{}' used, will signal SequenceExpiredException: ";
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg, sequenceToken, e);
            } else {
                _logger.warn(msg + e.getMessage(), sequenceToken);
            }
            // Every InvalidArgument is treated as an expired token, which tells the caller to
            // reload fully and take a new sequence.
            throw new SequenceExpiredException(sequenceToken);
        } catch (final Unauthorized e) {
            _logger.debug("Return empty change list because user is unauthorized");
            return EMPTY_CHANGE_LIST;
        }
    }

    // Adapts the VAPI-generated objects to the core domain model.
    private static ChangeList toCoreChangeList(final ChangeLogTypes.ChangeList changeList) {
        assert changeList != null;

        final List<ChangeEvent> coreChanges = new ArrayList<ChangeEvent>(changeList.getChanges().size());

        for (final ChangeLogTypes.ChangeEvent changeEvent : changeList.getChanges()) {
            final ChangeEvent coreChangeEvent = toCoreChangeEvent(changeEvent);
            coreChanges.add(coreChangeEvent);
        }

        // Keeps the server's sequence token unchanged, so the caller passes it back as is on the
        // next poll.
        return new ImmutableChangeList(changeList.getSequence(), coreChanges);
    }

    private static ChangeEvent toCoreChangeEvent(
            final ChangeLogTypes.ChangeEvent changeEvent) {
        assert changeEvent != null;

        final ChangeEvent.ChangeKind changeKind = toCoreChangeKind(changeEvent.getKind());
        final DynamicID vapiId = changeEvent.getResource();
        // The DynamicID's id becomes the resource and its type becomes the resource type.
        // Properties pass through unchanged, so ImmutableChangeEvent's assertion expects them to
        // be null or non-empty.
        return new ImmutableChangeEvent(changeKind, vapiId.getId(),
                vapiId.getType(), changeEvent.getProperties());
    }

    private static ChangeEvent.ChangeKind toCoreChangeKind(
            final ChangeLogTypes.ChangeEvent.ChangeKind changeKind) {
        assert changeKind != null;

        // Maps kinds by enum value; any value other than the three listed ones ends in
        // IllegalArgumentException.
        switch (changeKind.getEnumValue()) {
        case CREATE:
            return ChangeEvent.ChangeKind.CREATE;
        case DELETE:
            return ChangeEvent.ChangeKind.DELETE;
        case UPDATE:
            return ChangeEvent.ChangeKind.UPDATE;
        default:
            throw new IllegalArgumentException("Unsupported change kind: " + changeKind.getEnumValue());
        }
    }
}
