/*
 * Keeps the relay in step with its remote status by polling it every updater.period.seconds
 * seconds on a two-thread scheduler. init reloads the local config, makes sure the relay is marked
 * gracefully stopped, and schedules Runner, which does nothing until the context has an initial
 * config and otherwise calls start inside a tagged logging context. start maps the remote status
 * to an action: pending configuration or a stopped relay triggers setUpToDate, which downloads the
 * config, pushes targets and ports into the context, starts the Scoja runner if needed and marks
 * the relay active, while other statuses only update local state or log. stop halts the runner,
 * marks the relay gracefully stopped and shuts the scheduler down.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.logging.LogKeys;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.scoja.service.ScojaRunnerService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class ConfigUpdaterService {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpdaterService.class);
    private static final String CONFIG_UPDATER_OP_NAME = "config-updater";

    /**
     * Injected into the field after construction, so it is usable in init but not inside the
     * constructors.
     */
    @Value("${updater.period.seconds}")
    private int updaterPeriod;

    private final ThreadPoolTaskScheduler executor;
    private final StatusService statusService;
    private final MaduroContext context;
    private final RelayConfigFileUtil relayConfigFileUtil;
    private final ScojaRunnerService scojaRunnerService;
    private final ConfigManagerService configManagerService;

    public ConfigUpdaterService(RelayConfigFileUtil relayConfigFileUtil, ThreadPoolTaskScheduler executor,
        StatusService statusService, MaduroContext context, ScojaRunnerService scojaRunnerService,
        ConfigManagerService configManagerService) {
        this.relayConfigFileUtil = relayConfigFileUtil;
        this.executor = executor;
        this.statusService = statusService;
        this.context = context;
        this.scojaRunnerService = scojaRunnerService;
        this.configManagerService = configManagerService;
    }

    @Autowired
    public ConfigUpdaterService(RelayConfigFileUtil relayConfigFileUtil, StatusService statusService,
        MaduroContext context, ScojaRunnerService scojaRunnerService, ConfigManagerService configManagerService) {
        this(relayConfigFileUtil, createExecutor(), statusService, context, scojaRunnerService, configManagerService);
    }

    public void init() {
        try {
            log.info("Starting ConfigUpdater service...");
            relayConfigFileUtil.reloadConfig();
            statusService.ensureGracefullyStopped();
            // Spring's scheduleAtFixedRate with a Duration starts the first run immediately; an
            // exception from any earlier step, including reloadConfig, is logged and the updater
            // is never scheduled.
            executor.scheduleAtFixedRate(new Runner(), Duration.of(updaterPeriod, ChronoUnit.SECONDS));
            log.info("Started ConfigUpdater service");
        } catch (Exception e) {
            log.error("Error initializing ConfigUpdater: {} ", e.getMessage(), e);
        }
    }

    public void start() {
        try {
            RelayStatus relayStatus = statusService.checkStatus();
            // Puts the status value into the logging MDC so lines logged for the rest of this run
            // carry it.
            MDC.put("x-devo-status", String.valueOf(relayStatus.getStatus()));
            switch (relayStatus) {
                case APPLYING_CONFIG_GEN_CERT, APPLYING_CONFIG -> {
                    log.info(LogKeys.SYSLOG_RELAY_CONF, "[SUCCESS] Downloading and deploying configuration set");
                    setUpToDate();
                }
                case ACTIVE -> {
                    log.info(LogKeys.SYSLOG_RELAY_CONF, "[SUCCESS] Relay is active. No pending configuration changes to be applied");
                    statusService.setLocalToActive();
                }
                case STOPPED -> {
                    log.info(LogKeys.SYSLOG_RELAY_CONF, "[SUCCESS] Relay was gracefully stopped so now is being started.");
                    // A stopped relay is first marked as starting, then goes through the same
                    // download and activation path as pending configuration.
                    statusService.setStarting();
                    setUpToDate();
                }
                case INACTIVE -> {
                    statusService.setLocalToInactive();
                    log.info(LogKeys.SYSLOG_RELAY_CONF, "[SUCCESS] Relay is inactive");
                }
                case ERROR -> {
                    // Only logs; local status is left as it was, unlike the INACTIVE and UNKNOWN
                    // branches.
                    log.warn(LogKeys.SYSLOG_RELAY_CONF, "[WARNING] The healthcheck process failed. "
                        + "Please check the config is correct or contact with Devo support team.");
                }
                case UNKNOWN -> {
                    statusService.setLocalToUnknown();
                    log.info(LogKeys.SYSLOG_RELAY_CONF, "[WARNING] Relay not found");
                }
                default -> log.info("[ERROR] Unexpected status code: {}", relayStatus.getStatus());
            }
        } catch (MaduroApiException e) {
            String errorCode = "";
            String message = "";
            // A code of 0 leaves both fields empty in the log; the full exception is only visible
            // at debug level.
            if (e.getCode() != 0) {
                errorCode = String.valueOf(e.getCode());
                message = String.valueOf(e.getMessage());
            }
            log.error("Error running the config updater. Check your credentials configuration. "
                + "Error code: {}. Error msg: {}", errorCode, message);
            log.debug("Error calling Maduro-API", e);
        }
        // Runs after both success and API failure, reporting whatever status the context holds at
        // that point.
        log.info("Relay context status: {}", context.getStatus().getDescription().toUpperCase());
    }

    public void stop() {
        log.info("Stopping ConfigUpdater service...");
        try {
            scojaRunnerService.stop();
            statusService.ensureGracefullyStopped();
        } catch (MaduroApiException e) {
            log.error("Error stopping ConfigUpdater service {}", e.getMessage(), e);
        }
        // Shutdown still runs if stopping the runner or the status update fails with an API error.
        executor.shutdown();
    }

    private void setUpToDate() {
        // Runs in this order: download, then read targets and ports into the context, then start
        // the runner if it is not running, and only then setActive; an exception in any step
        // propagates to start and skips setActive.
        configManagerService.downloadConfig();
        context.updateConfig(relayConfigFileUtil.readTargets(), relayConfigFileUtil.readPortConfig());
        if (!scojaRunnerService.isRunning()) {
            scojaRunnerService.init();
        }
        statusService.setActive();
    }

    private class Runner implements Runnable {

        @Override
        public void run() {
            // Skips the whole run, including status polling, until the relay has an initial
            // config; the next scheduled run tries again.
            if (!context.hasInitialConfig()) {
                log.warn("There is no relay configuration yet.");
                return;
            }

            logConfigUpdaterStart();
            start();
            LoggingUtils.cleanLoggingContext();
        }

        private void logConfigUpdaterStart() {
            LoggingUtils.logOperation(context.getHwdId(), CONFIG_UPDATER_OP_NAME);
            log.info("Checking status of the relay {}", context.getHwdId());
        }
    }

    private static ThreadPoolTaskScheduler createExecutor() {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Two threads; initialize must be called before a ThreadPoolTaskScheduler accepts tasks.
        executor.setPoolSize(2);
        executor.setThreadNamePrefix("ThreadPoolConfigUpdaterScheduler");
        executor.initialize();
        return executor;
    }
}
