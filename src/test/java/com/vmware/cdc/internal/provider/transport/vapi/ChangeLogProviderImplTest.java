/*
 * Checks that a vAPI change log provider whose monitor task is handed to an executor that starts
 * it only after 300 ms still answers a getChanges call made before the task runs, once the task
 * starts.
 */
package com.vmware.cdc.internal.provider.transport.vapi;

import static org.junit.Assert.assertEquals;

import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.client.transport.ChangeLogProxy;
import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.transport.vapi.ChangeLogApiInterface;

import java.util.concurrent.Executor;

import org.junit.Test;

public class ChangeLogProviderImplTest {

    @Test
    public void getChangesBeforeTheMonitorThreadRunsIsServedOnceItRuns() throws Exception {
        ChangeLogRecorder recorder = ChangeLogRecorder.forCircularChangeLog(4);
        // The executor runs the monitor on a new thread after a 300 ms sleep; if the sleep is
        // interrupted, the monitor never runs.
        Executor lateExecutor = monitor -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            monitor.run();
        }).start();
        ChangeLog changeLog = ChangeLogProxy.forVapiProvider(new ChangeLogApiInterface(new ChangeLogProviderImpl(
                context -> recorder.getLog(), lateExecutor, 4, 100, 10, 16)));
        recorder.getRecorder().recordCreate("vm-1", "VirtualMachine");

        // The create recorded above moves the log from 0 to 1, so reading from "0" returns token
        // "1".
        assertEquals("1", changeLog.getChanges("0").getSequence());
    }
}
