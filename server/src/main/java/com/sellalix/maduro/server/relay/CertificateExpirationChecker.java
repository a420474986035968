/*
 * Periodically checks when the relay's keystore certificate expires and asks ConfigManagerService
 * to renew it once the end of validity falls within 45 days of now. init schedules check on the
 * executor with no initial delay and then every executionPeriod units, which the autowired
 * constructor sets to 15 days on a single-thread executor; stop shuts that executor down. Each run
 * tags the logging context with the hardware id, then does nothing further when the context has no
 * initial config or the keystore file is absent.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.ConfigManager;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.util.JksUtils;
import com.sellalix.madurocom.relay.dto.payload.CertificateInfo;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateExpirationChecker {
    private final static Logger log = LoggerFactory.getLogger(CertificateExpirationChecker.class);

    private final MaduroContext context;
    private final ConfigManagerService configManagerService;
    private final ScheduledExecutorService executor;
    private final long executionPeriod;
    private final TimeUnit executionPeriodUnit;
    /**
     * Renewal margin: a certificate ending 40 days from now is before now plus 45 days and gets
     * renewed, while one ending 50 days out is left alone until a later run brings it inside the
     * margin.
     */
    private final static TemporalAmount renewalMarginDays = Duration.ofDays(45L);
    private final static String OP_NAME = "cert-expiration-checker";

    /**
     * Lets a caller supply its own executor and period; the checker takes over that executor,
     * since stop shuts it down.
     */
    public CertificateExpirationChecker(MaduroContext context, ConfigManagerService configManagerService, ScheduledExecutorService executor,
        long executionPeriod, TimeUnit executionPeriodUnit) {
        this.context = context;
        this.configManagerService = configManagerService;
        this.executor = executor;
        this.executionPeriod = executionPeriod;
        this.executionPeriodUnit = executionPeriodUnit;
    }

    @Autowired
    public CertificateExpirationChecker(MaduroContext context, ConfigManagerService configManagerService) {
        this(context, configManagerService, createExecutor(), 15L, TimeUnit.DAYS);
    }

    public void init() {
        log.info("Starting Certificate Expiration checker...");
        // With ScheduledExecutorService.scheduleAtFixedRate, an exception escaping check
        // suppresses every later run, and calling init again after stop is rejected because the
        // executor is already shut down.
        executor.scheduleAtFixedRate(this::check, 0, executionPeriod, executionPeriodUnit);
        log.info("Started Certificate Expiration checker");
    }

    public void stop() {
        log.info("Stopping Certificate Expiration checker...");
        executor.shutdown();
    }

    public void check() {
        LoggingUtils.logOperation(context.getHwdId(), OP_NAME);

        log.info("Checking certificate expiration date");
        if(!context.hasInitialConfig()) {
            log.info("Skipping certificate expiration check. Relay not configured yet");
            return;
        }

        if(JksUtils.keyStoreExists(ConfigManager.keyStoreFilePath())) {
            // Reads the certificate using both the keystore path and the keys file path; a null
            // result means it could not be read, and the run ends without renewing.
            CertificateInfo certInfo = JksUtils.extractCertificateInfo(ConfigManager.keyStoreFilePath(), ConfigManager.keysFilePath());
            if (certInfo == null) {
                log.error("Could not check certificate expiration date");
                return;
            }
            log.info("Expiration date: {}", certInfo.getValidityTo());
            if (certInfo.getValidityTo().toInstant().isBefore(Instant.now().plus(renewalMarginDays))) {
                log.info("Expiration date is near or exceeded (Current: {}). Renewing certificate...", Instant.now());
                configManagerService.renewCert();
            }
        }else{
            log.debug("Keystore is not present in the path: {}",ConfigManager.keyStoreFilePath());
        }
        LoggingUtils.cleanLoggingContext();
    }

    private static ScheduledExecutorService createExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
