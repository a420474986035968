/*
 * Runs a relay send test by passing a timeout to SendQueryTask.continuousSendQuery, together with
 * the operation name and correlation id read from the logging MDC.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.util.SendQueryTask;
import com.sellalix.maduro.server.util.SendQueryTaskResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TestSendService {
    private static final Logger log = LoggerFactory.getLogger(TestSendService.class);
    private final long timeoutSeconds;
    private final SendQueryTask sendQueryTask;

    /**
     * The timeout comes from test.send.timeout and defaults to 60 when the property is absent.
     */
    public TestSendService(@Value("${test.send.timeout:60}")long timeoutSeconds, SendQueryTask sendQueryTask) {
        this.timeoutSeconds = timeoutSeconds;
        this.sendQueryTask = sendQueryTask;
    }

    public SendQueryTaskResponse testSend() {
        return testSend(timeoutSeconds);
    }

    public SendQueryTaskResponse testSend(long timeout) {
        // Both values are read from the current thread's MDC, so they are present only if the
        // caller's thread set them.
        String operation = LoggingUtils.getKeyFromMDC("x-op-name");
        String uuid = LoggingUtils.getKeyFromMDC("x-devo-cid");
        log.info("Testing relay");
        return sendQueryTask.continuousSendQuery(timeout, operation, uuid);
    }
}
