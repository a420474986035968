/*
 * Drives RelayHealthChecker's private process step by hand with a SendQueryTask mock whose query
 * result the test switches. It then checks both the status held in a real MaduroContext and the
 * status syncs sent through a mocked MaduroApiCaller. Four empty runs leave the relay ACTIVE with
 * no sync, and six runs give ERROR with a single sync. One found result then brings the relay back
 * to ACTIVE.
 */
package com.sellalix.maduro.server.relay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.util.SendQueryTask;
import com.sellalix.maduro.server.util.SendQueryTaskResponse;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class RelayHealthCheckerTest {

    @Test
    void syncsErrorOnTheFourthEmptyQueryInARowOnlyAndActiveOnceEventsAreFoundAgain() {
        RelayPropertiesManager props = mock(RelayPropertiesManager.class);
        when(props.getHwdId()).thenReturn("r1");
        MaduroApiCaller api = mock(MaduroApiCaller.class);
        // The same context goes to both the checker and StatusService, so getStatus shows a change
        // made by either of them.
        MaduroContext context = new MaduroContext(props);
        SendQueryTask task = mock(SendQueryTask.class);
        // Every query comes back empty until this stub is replaced after the sixth run.
        when(task.queryEvents(any())).thenReturn(SendQueryTaskResponse.NO_RESULT);
        RelayHealthChecker checker = new RelayHealthChecker(context, new StatusService(api, props, context), task);
        // This start state is set directly on the context, not through StatusService, so it sends
        // no sync, as the never() check below confirms.
        context.update(RelayStatus.ACTIVE);
        try {
            for (int run = 0; run <= 3; run++) {
                ReflectionTestUtils.invokeMethod(checker, "process");
            }
            assertThat(context.getStatus()).isEqualTo(RelayStatus.ACTIVE);
            verify(api, never()).doSyncStatus(any());

            ReflectionTestUtils.invokeMethod(checker, "process");
            ReflectionTestUtils.invokeMethod(checker, "process");
            assertThat(context.getStatus()).isEqualTo(RelayStatus.ERROR);
            // times(1) means runs five and six together sent exactly one ERROR sync, and it
            // carried the relay id stubbed as r1.
            verify(api, times(1)).doSyncStatus(argThat(r -> r.status() == RelayStatus.ERROR && "r1".equals(r.relayId())));
            // Each process run sent events once with the count 4, for six calls in all.
            verify(task, times(6)).sendEvents("Health-Checker", 4);

            when(task.queryEvents(any())).thenReturn(SendQueryTaskResponse.OK);
            ReflectionTestUtils.invokeMethod(checker, "process");
            assertThat(context.getStatus()).isEqualTo(RelayStatus.ACTIVE);
            verify(api).doSyncStatus(argThat(r -> r.status() == RelayStatus.ACTIVE));
            ReflectionTestUtils.invokeMethod(checker, "process");
            // Over the two runs since the recovery, exactly one send carried the count 1.
            verify(task).sendEvents("Health-Checker", 1);
        } finally {
            // This sits in finally so the checker is destroyed even when an assertion fails.
            checker.destroy();
        }
    }
}
