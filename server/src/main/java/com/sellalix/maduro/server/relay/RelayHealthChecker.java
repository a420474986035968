/*
 * Periodically checks that the relay's events arrive by sending test events and querying them
 * back, and moves the relay status between ACTIVE and ERROR based on the outcome. It observes
 * MaduroContext: ACTIVE starts a fixed-rate task, applying-config states and ERROR leave the task
 * as it is, and any other status cancels it. Each run sends events; the first run after a start
 * only sends, while later runs also query and pass the result to updateResult, which counts
 * consecutive empty queries. The counters are reset on each start and otherwise updated by the
 * scheduler thread.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.util.Observer;
import com.sellalix.maduro.server.util.SendQueryTask;
import com.sellalix.maduro.server.util.SendQueryTaskResponse;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelayHealthChecker implements Observer {

    private static final Logger log = LoggerFactory.getLogger(RelayHealthChecker.class);

    private static final String OPERATION = "Health-Checker";

    private static final int MAX_ATTEMPTS_TO_ERROR = 3;
    /**
     * In seconds: the first run comes 60 s after start and later runs every 120 s, and DELAY also
     * sizes the query window.
     */
    private static final int INITIAL_DELAY = 60;
    private static final int DELAY = 120;

    private final MaduroContext context;

    private final StatusService statusService;

    private final SendQueryTask sendQueryTask;

    private ScheduledFuture<?> task;

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Counts consecutive NO_RESULT queries; an OK result resets it, and other results leave it
     * unchanged.
     */
    private int attempts = 0;
    private SendQueryTaskResponse lastResult = SendQueryTaskResponse.NO_RESULT;
    private boolean firstTime = true;

    @Autowired
    public RelayHealthChecker(MaduroContext context, StatusService statusService, SendQueryTask sendQueryTask) {
        this.context = context;
        this.context.addObserver(this);
        this.statusService = statusService;
        this.sendQueryTask = sendQueryTask;
    }

    private void startHealthChecker() {
        // A task that is still scheduled is kept, so repeated ACTIVE notifications neither stack
        // schedules nor reset the counters.
        if (task == null || task.isCancelled()) {
            log.info("Starting Relay Health Checker...");
            this.attempts = 0;
            this.lastResult = SendQueryTaskResponse.NO_RESULT;
            this.firstTime = true;
            task = executorService.scheduleAtFixedRate(this::process, INITIAL_DELAY, DELAY, TimeUnit.SECONDS);
        }
    }

    private void stopHealthChecker() {
        if (task != null && !task.isCancelled()) {
            log.info("Stopping Relay Health Checker...");
            // cancel(false) lets a run already in progress finish.
            task.cancel(false);
        }
    }

    private void process() {
        LoggingUtils.logOperation(context.getHwdId(), OPERATION);
        log.info("Sending events and trying to query them");

        //Events are sent on every run; the first run only sends, so later queries have events to find
        sendEvents();

        if (firstTime) {
            this.firstTime = false;
        } else {
            queryEvents();
            updateResult();
        }

        LoggingUtils.cleanLoggingContext();
    }

    private void sendEvents() {
        // Four batches are sent while the last query found nothing, which includes the first runs,
        // and one batch otherwise.
        int iterations = SendQueryTaskResponse.NO_RESULT != lastResult ? 1 : 4;
        sendQueryTask.sendEvents(OPERATION, iterations);
    }

    private void queryEvents() {
        // The query looks further back as failures accumulate: 0 attempts gives 120 s, 1 gives 240
        // s, and 2 or more caps the window at 360 s.
        int incrementFactor = Math.min(attempts, 2) + 1;
        Instant from = Instant.now().minusSeconds(DELAY * incrementFactor);
        lastResult = sendQueryTask.queryEvents(from);
    }

    private void checkMaxAttempts() {
        // Equality makes the ERROR sync happen once per failure streak. With the first send at 60
        // s and empty queries at 180, 300, 420 and 540 s, attempts reaches 4 at 540 s. ERROR does
        // not stop the checker, so later runs keep trying, and an OK result switches the relay
        // back to ACTIVE.
        if (attempts == MAX_ATTEMPTS_TO_ERROR + 1) {
            log.warn("Relay Health Checker has reached its maximum number of retries. Changing relay status to {}.", RelayStatus.ERROR.getDescription().toUpperCase());
            log.warn("Possible causes of this error, among others, are: date/time of the machine running the relay not synced; the machine is behind a proxy; wrong ELB host and/or port; the X.509 certificates are not valid. Please ensure your configuration is correct or contact to the Devo support team if the problem persists.");
            statusService.syncStatus(RelayStatus.ERROR);
        }
    }

    private void resetAttempts() {
        // ACTIVE is synced only when the context reports another status, so a healthy relay does
        // not resync on every run.
        if (RelayStatus.ACTIVE != context.getStatus()) {
            log.info("The relay has been recovered");
            statusService.syncStatus(RelayStatus.ACTIVE);
        }
        attempts = 0;
    }

    private void updateResult() {
        //status can change depending on the SendQueryTaskResponse from the query. Otherwise, it is unknown.
        if (SendQueryTaskResponse.OK == lastResult) {
            resetAttempts();
        } else if (SendQueryTaskResponse.NO_RESULT == lastResult) {
            attempts++;
            checkMaxAttempts();
            if (attempts >= 1) {
                log.warn("Relay health check failed. Retrying ({})", attempts);
            }
        } else {
            log.warn("We cannot confirm if the events are being stored in Devo.");
        }
    }

    /**
     * Called by MaduroContext, with which this bean registered itself in its constructor.
     */
    @Override
    public void updateStatus(MaduroContext context) {
        RelayStatus relayStatus = context.getStatus();
        switch (relayStatus) {
            //while config is being applied or the relay is in error, the health checker keeps its current state
            case APPLYING_CONFIG_GEN_CERT:
            case APPLYING_CONFIG:
            case ERROR:
                break;
            case ACTIVE:
                startHealthChecker();
                break;
            default:
                stopHealthChecker();
                break;
        }
    }

    @PreDestroy
    public void destroy() {
        stopHealthChecker();
        // The executor is shut down gracefully, then forced after a one-second wait or on
        // interruption, which also restores the interrupt flag.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Error shutting down the executor service.", e);
            executorService.shutdownNow();
        }
    }

}
