/*
 * Health check that sends test events through the test send service and maps its response to a
 * check result. Each run is wrapped in a logging context tagged with the relay id and the TEST
 * operation name, so log lines written during the send carry those keys.
 */
package com.sellalix.maduro.server.healthcheck.checks;

import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.relay.TestSendService;
import com.sellalix.maduro.server.util.SendQueryTaskResponse;
import com.sellalix.madurocom.net.command.CommandType;

import org.springframework.stereotype.Component;

@Component
public class TestSendHealthCheck implements HealthCheck {
    /**
     * Passed to testSend as its timeout, in seconds.
     */
    private static final long TIMEOUT_SECONDS = 10L;
    private final MaduroContext context;
    private final TestSendService testSendService;

    public TestSendHealthCheck(MaduroContext context, TestSendService testSendService) {
        this.context = context;
        this.testSendService = testSendService;
    }

    @Override
    public String checkName() {
        return "Test Send";
    }

    @Override
    public CheckResult runCheck() {
        CheckResult result;
        LoggingUtils.logOperation(context.getHwdId(), CommandType.TEST.name());
        // Without an initial relay configuration, no send is attempted. The logging context set
        // just above is still cleared before returning, so its MDC keys don't stay on this
        // thread's later log lines.
        if (!context.hasInitialConfig()) {
            LoggingUtils.cleanLoggingContext();
            return CheckResult.failure("Test events could not be sent. There is no relay configuration yet.");
        }

        SendQueryTaskResponse response = testSendService.testSend(TIMEOUT_SECONDS);
        if (SendQueryTaskResponse.OK == response) {
            result = CheckResult.ok("Test events were successfully sent");
        } else if (SendQueryTaskResponse.NOT_OK == response) {
            result = CheckResult.ok("We cannot confirm if the events are being stored in Devo");
        } else {
            result = CheckResult.failure("Test events could not be sent");
        }
        // Cleared only after the result is chosen, so everything logged inside testSend still
        // carries the operation keys.
        LoggingUtils.cleanLoggingContext();
        return result;
    }
}
