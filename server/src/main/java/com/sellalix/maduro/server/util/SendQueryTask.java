/*
 * Checks a monitoring round trip by writing numbered events to a dedicated monitor logger and
 * polling a query API for matching rows in the monitor table. continuousSendQuery runs sending and
 * polling in parallel on a four-thread pool, sharing a cancel flag, and returns the polling result
 * once polling finishes or the timeout passes. Each poll builds a fresh QueryClient from relay
 * properties and maps the response to OK, NO_RESULT or NOT_OK.
 */
package com.sellalix.maduro.server.util;

import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import lt.api.client.serrea.QueryClient;
import lt.api.client.serrea.auth.ApiKeyCredential;
import lt.api.client.serrea.exception.BadParametersException;
import lt.api.client.serrea.response.BasicResponse;
import lt.api.client.serrea.response.QueryJsonResponse;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SendQueryTask {

    private static final String MONITOR_LOGGER = "MONITOR_LOGGER";
    protected static final Logger log = LoggerFactory.getLogger(SendQueryTask.class);
    protected static final Logger monitorLog = LoggerFactory.getLogger(MONITOR_LOGGER);

    public final static String TABLE_NAME = "syslog.relay.monitor";
    /**
     * Both templates put the value in double quotes; for example, id abc gives: from
     * syslog.relay.monitor where id="abc".
     */
    private static final String QUERY_BY_RELAY = "from %s where relayId=\"%s\"";
    private static final String QUERY_BY_UUID = "from %s where id=\"%s\"";

    private final RelayPropertiesManager relayProps;
    private final ThreadPoolTaskExecutor executor;

    public SendQueryTask(ThreadPoolTaskExecutor executor, RelayPropertiesManager relayProps) {
        this.executor = executor;
        this.relayProps = relayProps;
    }

    /**
     * Spring uses this constructor, which gives the task its own pool from createExecutor; the
     * other constructor lets callers supply the pool.
     */
    @Autowired
    public SendQueryTask(RelayPropertiesManager relayProps) {
        this(createExecutor(), relayProps);
    }

    /**
     * Errors are logged, not thrown; on interrupt the thread's interrupt flag is restored so the
     * caller can still see it.
     */
    public void sendEvents(String operation, int iterations) {
        try {
            doSend(operation, iterations);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("The thread was interrupted", e);
        } catch (Exception e) {
            log.error("There was an error sending the events.", e);
        }
    }

    private void doSend(String operation, int iterations) throws Exception {
        log.debug("Sending events...");

        // Logs the operation with a counter from 1 to iterations; zero or negative iterations log
        // nothing. The 200 ms pause follows every event only when there is more than one, so 4
        // iterations take about 800 ms.
        for (int i = 1; i <= iterations; i++) {
            monitorLog.info("{} {}", operation, i);
            if (iterations > 1) {
                TimeUnit.MILLISECONDS.sleep(200);
            }
        }
    }

    public SendQueryTaskResponse queryEvents(Instant from) {
        // Matches rows by the value of getHwdId over the window from the given instant until now.
        String query = String.format(QUERY_BY_RELAY, TABLE_NAME, relayProps.getHwdId());
        return doQuery(query, from);
    }

    private SendQueryTaskResponse doQuery(String query, Instant from) {
        log.debug("Retrieving data using the query API...");

        BasicResponse response = null;
        try {
            response = getClient(query, from).send();

            // A null or failed response falls through to NOT_OK; an OK response is cast to
            // QueryJsonResponse, and any exception here also ends in NOT_OK.
            if (response != null && response.isOk()) {
                QueryJsonResponse queryJsonResponse = (QueryJsonResponse) response;
                // Any row at all counts as OK; an empty result is NO_RESULT, which keeps
                // continuous polling going.
                int size = queryJsonResponse.getData().getObject().size();
                if (size > 0) {
                    return SendQueryTaskResponse.OK;

                } else {
                    return SendQueryTaskResponse.NO_RESULT;
                }
            }
        } catch (Exception e) {
            log.error("Error trying to contact to the Search API", e);
        }

        if (response != null) {
            log.warn("Response from Search API: {}", response);
        } else {
            log.warn("No response from Search API could be obtained.");
        }
        return SendQueryTaskResponse.NOT_OK;
    }

    public SendQueryTaskResponse continuousSendQuery(long timeoutSeconds, String operation, String uuid) {
        // The query window starts here, so only rows from this instant on are searched.
        Instant from = Instant.now();
        Instant to = from.plusSeconds(timeoutSeconds);
        log.info("Performing continuous send/query from '{}' to '{}'", from, to);

        SendQueryTaskResponse result = SendQueryTaskResponse.NO_RESULT;
        AtomicBoolean cancel = new AtomicBoolean(false);

        // Both tasks capture the caller's MDC so their log lines carry the same context.
        CompletableFuture<Boolean> cfSend = CompletableFuture.supplyAsync(
                withMdc(() -> doContinuousSend(cancel, operation)),
                executor);

        CompletableFuture<SendQueryTaskResponse> cfQuery = CompletableFuture.supplyAsync(
                withMdc(() -> doContinuousQuery(cancel, from, uuid)),
                executor);

        // The send loop ends only when cancelled, so in practice this completes when the query
        // task does, and cfQuery.get() then returns at once.
        CompletableFuture<?> cf = CompletableFuture.anyOf(cfSend, cfQuery);

        try {
            // With timeoutSeconds 30 and no row found, get throws TimeoutException after 30 s and
            // NO_RESULT is returned.
            cf.get(timeoutSeconds, TimeUnit.SECONDS);
            result = cfQuery.get();

        } catch (TimeoutException e) {
            log.error("Events could not be retrieved. Timeout exceeded.");

        } catch (Exception e) {
            log.error("Something went wrong while sending/retrieving events.", e);

        } finally {
            // Setting cancel in every case ends the send loop and the poll loop, which would
            // otherwise keep holding pool threads.
            cancel.set(true);
        }

        return result;
    }

    private boolean doContinuousSend(AtomicBoolean cancel, String op) {
        // Sends batches of four events, about 800 ms per batch, until cancel is set.
        while (!cancel.get()) {
            sendEvents(op, 4);
        }

        return true;
    }

    private SendQueryTaskResponse doContinuousQuery(AtomicBoolean cancel, Instant from, String uuid) {
        String query = String.format(QUERY_BY_UUID, TABLE_NAME, uuid);

        SendQueryTaskResponse response = SendQueryTaskResponse.NO_RESULT;
        try {
            // Stops on cancel or on any answer other than NO_RESULT, so a NOT_OK ends polling at
            // once; each round waits 400 ms first.
            while (!cancel.get() && SendQueryTaskResponse.NO_RESULT == response) {
                TimeUnit.MILLISECONDS.sleep(400);
                response = doQuery(query, from);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info("The continuous query thread was cancelled");
        }

        return response;
    }

    /**
     * A new client per call makes the window end the current time; a from 10 s in the past queries
     * those 10 seconds, in whole epoch seconds.
     */
    private QueryClient getClient(String query, Instant from) throws BadParametersException {
        String proxyHost = relayProps.getProxyHost();
        Integer proxyPort = relayProps.getProxyPort();
        String proxyUsername = relayProps.getProxyUsername();
        String proxyPassword = relayProps.getProxyPassword();

        ApiKeyCredential credentials = new ApiKeyCredential(relayProps.getApiKey(), relayProps.getApiSecret());
        QueryClient client = new QueryClient(relayProps.getSerreaUri(), proxyHost, proxyPort)
                .socketTimeout(50_000)
                .useCredential(credentials)
                .query(query)
                .from(from.getEpochSecond())
                .to(Instant.now().getEpochSecond());

        // Proxy credentials are added only when both host and username have text; a password alone
        // is ignored.
        if (StringUtils.hasText(proxyHost) && StringUtils.hasText(proxyUsername)) {
            client.useProxyCredential(new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        }

        return client;
    }

    /*
        Propagate the MDC to the thread performing the query or the send
    */
    private static <U> Supplier<U> withMdc(Supplier<U> supplier) {
        // The copy is taken on the calling thread when withMdc is called, not later when the
        // supplier runs on the pool.
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return () -> {
            MDC.setContextMap(mdc);
            return supplier.get();
        };
    }

    private static ThreadPoolTaskExecutor createExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Four fixed threads; each continuousSendQuery call holds two of them until cancel is
        // seen, so two calls can run at once.
        executor.setMaxPoolSize(4);
        executor.setCorePoolSize(4);
        executor.setThreadNamePrefix("ThreadPoolSendQueryTask");
        executor.initialize();

        return executor;
    }
}
