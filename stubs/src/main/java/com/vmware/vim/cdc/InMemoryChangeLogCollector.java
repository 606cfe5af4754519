/*
 * Stand-in for the server's change log collector, in process. Changes go in through
 * addInventoryChange and addAlarmChange and are kept in order. A sequence token names a position
 * in that order and the subscribed logs, "inventory" and "alarmStatus", as "position:log,log".
 */
package com.vmware.vim.cdc;

import com.vmware.vim.binding.vim.cdc.AlarmChange;
import com.vmware.vim.binding.vim.cdc.ChangeLogCollector;
import com.vmware.vim.binding.vim.cdc.ChangeSet;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public final class InMemoryChangeLogCollector implements ChangeLogCollector {

    private static final String INVENTORY = "inventory";
    private static final String ALARM_STATUS = "alarmStatus";
    private static final List<String> LOG_NAMES = Arrays.asList(INVENTORY, ALARM_STATUS);

    /** How long waitForChanges waits for a change before it answers with none. */
    private static final long WAIT_MS = 1000;

    private final List<Object> _changes = new ArrayList<Object>();

    private final ExecutorService _executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "change-log-collector");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized void addInventoryChange(InventoryChange change) {
        _changes.add(change);
        notifyAll();
    }

    public synchronized void addAlarmChange(AlarmChange change) {
        _changes.add(change);
        notifyAll();
    }

    @Override
    public synchronized String initializeSequence(String[] changeLogs) {
        return token(_changes.size(), exchange(new TreeSet<String>(), changeLogs, null));
    }

    @Override
    public synchronized String exchangeSequence(String sequence, String[] add, String[] remove) {
        return token(position(sequence), exchange(logs(sequence), add, remove));
    }

    /**
     * Answers the changes after the token's position in the token's logs, with the token for the
     * end; with none, it waits up to WAIT_MS and answers an empty set with the same token.
     */
    @Override
    public synchronized ChangeSet waitForChanges(String sequence) {
        int scanned = position(sequence);
        Set<String> logs = logs(sequence);
        long deadline = System.currentTimeMillis() + WAIT_MS;
        List<InventoryChange> inventoryChanges = new ArrayList<InventoryChange>();
        List<AlarmChange> alarmChanges = new ArrayList<AlarmChange>();
        for (;;) {
            for (Object change : _changes.subList(scanned, _changes.size())) {
                if (change instanceof InventoryChange && logs.contains(INVENTORY)) {
                    inventoryChanges.add((InventoryChange) change);
                } else if (change instanceof AlarmChange && logs.contains(ALARM_STATUS)) {
                    alarmChanges.add((AlarmChange) change);
                }
            }
            scanned = _changes.size();
            long remaining = deadline - System.currentTimeMillis();
            if (!inventoryChanges.isEmpty() || !alarmChanges.isEmpty() || remaining <= 0) {
                break;
            }
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RequestCanceled("Waiting for changes after " + sequence + " was interrupted");
            }
        }
        ChangeSet changeSet = new ChangeSet();
        boolean none = inventoryChanges.isEmpty() && alarmChanges.isEmpty();
        changeSet.sequence = none ? sequence : token(_changes.size(), logs);
        changeSet.inventoryChanges = inventoryChanges.isEmpty() ? null
                : inventoryChanges.toArray(new InventoryChange[inventoryChanges.size()]);
        changeSet.alarmChanges = alarmChanges.isEmpty() ? null
                : alarmChanges.toArray(new AlarmChange[alarmChanges.size()]);
        return changeSet;
    }

    @Override
    public void initializeSequence(String[] changeLogs, Future<String> result) {
        complete(result, () -> initializeSequence(changeLogs));
    }

    @Override
    public void exchangeSequence(String sequence, String[] add, String[] remove, Future<String> result) {
        complete(result, () -> exchangeSequence(sequence, add, remove));
    }

    @Override
    public void waitForChanges(String sequence, Future<ChangeSet> result) {
        complete(result, () -> waitForChanges(sequence));
    }

    /**
     * Does the work on another thread and finishes the future with its value or its exception.
     */
    private <T> void complete(Future<T> result, Callable<T> work) {
        _executor.execute(() -> {
            T value;
            try {
                value = work.call();
            } catch (Exception e) {
                result.setException(e);
                return;
            }
            result.set(value);
        });
    }

    private static Set<String> exchange(Set<String> logs, String[] add, String[] remove) {
        for (String log : add != null ? add : new String[0]) {
            logs.add(checkLogName(log));
        }
        for (String log : remove != null ? remove : new String[0]) {
            logs.remove(checkLogName(log));
        }
        return logs;
    }

    private static String checkLogName(String log) {
        if (!LOG_NAMES.contains(log)) {
            throw new InvalidArgument("Unknown change log: " + log);
        }
        return log;
    }

    private static String token(int position, Set<String> logs) {
        return position + ":" + StringUtils.join(logs, ',');
    }

    private int position(String sequence) {
        try {
            int position = Integer.parseInt(StringUtils.substringBefore(sequence, ":"));
            if (position >= 0 && position <= _changes.size() && sequence.contains(":")) {
                return position;
            }
        } catch (NumberFormatException e) {
            // not a token of this collector
        }
        throw new InvalidArgument("Unknown sequence token: " + sequence);
    }

    private static Set<String> logs(String sequence) {
        String logs = StringUtils.substringAfter(sequence, ":");
        return exchange(new TreeSet<String>(), logs.isEmpty() ? null : logs.split(","), null);
    }
}
