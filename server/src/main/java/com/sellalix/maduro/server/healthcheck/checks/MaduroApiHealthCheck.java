/*
 * Health check named "API" that passes when the status service's checkStatus call returns
 * normally, and fails with a logged error when that call throws.
 */
package com.sellalix.maduro.server.healthcheck.checks;

import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.maduro.server.relay.StatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MaduroApiHealthCheck implements HealthCheck {
    private static final Logger log = LoggerFactory.getLogger(MaduroApiHealthCheck.class);
    private final StatusService statusService;

    public MaduroApiHealthCheck(StatusService statusService) {
        this.statusService = statusService;
    }

    @Override
    public String checkName() {
        return "API";
    }

    @Override
    public CheckResult runCheck() {
        // Any exception, checked or unchecked, counts as a failed connection; the outcome depends
        // only on whether checkStatus throws, never on what it returns.
        try {
            statusService.checkStatus();
        } catch (Exception e) {
            log.error("Error checking connection with API", e);
            return CheckResult.failure("Unsuccessful API connection");
        }
        return CheckResult.ok("Successfully connected to API");
    }
}
