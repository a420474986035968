/*
 * Starts the relay server as a Spring Boot application and runs its start-up sequence once the
 * context is ready. main sets the root configuration path before Spring creates any bean, then
 * boots the context. Any start-up exception is logged and ends the process with exit code 1. run
 * performs the checks, starts the services in a fixed order, waits, and logs the version and
 * custom settings. The @PreDestroy hook stops the services in its own order.
 */
package com.sellalix.maduro.server;

import com.sellalix.maduro.server.api.MaduritoSocketApi;
import com.sellalix.maduro.server.config.ConfigManager;
import com.sellalix.maduro.server.healthcheck.MaduroHealthHttpServer;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.relay.CertificateExpirationChecker;
import com.sellalix.maduro.server.relay.ConfigUpdaterService;
import com.sellalix.maduro.server.relay.CorrectiveService;
import com.sellalix.maduro.server.relay.LogsRetentionService;
import com.sellalix.maduro.server.version.ApplicationVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class Maduro implements ApplicationRunner {

  private static final Logger log = LoggerFactory.getLogger(Maduro.class);

  private final LogsRetentionService logsRetentionService;
  private final ConfigUpdaterService configUpdaterService;
  private final MaduroHealthHttpServer maduroHttpServer;
  private final MaduritoSocketApi maduritoSocketApi;
  private final CertificateExpirationChecker certificateExpirationChecker;
  private final ApplicationVersion appVersion;
  private final MaduroContext relayContext;

  /**
   * Static so that main's failure handler can reach the context that app.run returned.
   */
  private static ConfigurableApplicationContext context;

  public Maduro (ConfigUpdaterService configUpdaterService, LogsRetentionService logsRetentionService,
                 MaduroHealthHttpServer maduroHttpServer, MaduritoSocketApi maduritoSocketApi,
                 CertificateExpirationChecker certificateExpirationChecker, ApplicationVersion appVersion,
                 MaduroContext relayContext) {
    this.configUpdaterService = configUpdaterService;
    this.logsRetentionService = logsRetentionService;
    this.maduroHttpServer = maduroHttpServer;
    this.maduritoSocketApi = maduritoSocketApi;
    this.certificateExpirationChecker = certificateExpirationChecker;
    this.appVersion = appVersion;
    this.relayContext = relayContext;
  }


  public static void main(String[] args) {
    try {
      // Must run before SpringApplication starts, because beans are created inside app.run.
      ConfigManager.configureRootConfigPath();

      SpringApplication app = new SpringApplication(Maduro.class);
      context = app.run(args);
    } catch (Exception e) {
      log.error("Error starting up Maduro server {}", e.getMessage(), e);
      int exitCode = 1;
      // context is assigned only when app.run returns. If run itself throws, context is still null
      // and the process exits with 1 directly. Otherwise SpringApplication.exit closes the context
      // and returns the generator's value, 1.
      if (context!=null) {
        exitCode = SpringApplication.exit(context, (ExitCodeGenerator) () -> 1);
      }
      System.exit(exitCode);
    }
  }

  @Override
  public void run(ApplicationArguments args) throws InterruptedException {
    // Tags log output with the relay id for the init operation; cleanLoggingContext at the end of
    // run clears it again.
    LoggingUtils.logOperation(relayContext.getHwdId(), "init");
    logDevoBanner();
    log.info("Checking minimum config requirements before starting services...");

    // The heap check runs before any service is started.
    initChecks();

    log.info("Starting services...");

    // The services start in this order: configuration updater, socket API, health HTTP server, log
    // retention.
    configUpdaterService.init();
    maduritoSocketApi.init();
    maduroHttpServer.init();
    logsRetentionService.init();
    // A fixed 15-second pause blocks the runner thread before the version, custom settings and
    // certificate checker follow. An interrupt surfaces as InterruptedException from run.
    Thread.sleep(15000);
    logAppVersion();
    logCustomConfiguration();
    certificateExpirationChecker.init();
    LoggingUtils.cleanLoggingContext();
  }

  @PreDestroy
  public void onDestroy() throws InterruptedException {
    LoggingUtils.logOperation(relayContext.getHwdId(), "shutdown");
    maduroHttpServer.stop();
    logsRetentionService.stop();
    certificateExpirationChecker.stop();
    maduritoSocketApi.stop();
    Thread.sleep(3000);
    configUpdaterService.stop();
    LoggingUtils.cleanLoggingContext();
  }

  private void initChecks() {
    CorrectiveService.checkEnoughHeapMemoryForOutputBuffer();
  }

  private void logDevoBanner() {
    // The version is filled into the {} placeholder at the end of the banner.
    log.info("\n  ____                             ___\n" +
      " |  _ \\    ___  __   __   ___     |_ _|  _ __     ___\n" +
      " | | | |  / _ \\ \\ \\ / /  / _ \\     | |  | '_ \\   / __|\n" +
      " | |_| | |  __/  \\ V /  | (_) |    | |  | | | | | (__   _\n" +
      " |____/   \\___|   \\_/    \\___/    |___| |_| |_|  \\___| (_)\n" +
      "\n" +
      "   :: Next-Generation Relay v{}\n", appVersion.version());
  }

  private void logAppVersion() {
    log.info("Relay version: {} ", appVersion.version());
  }

  /**
   * Logs every entry of custom.py in the run directory. The file is parsed with Properties.load,
   * so only key=value or key: value lines produce entries.
   */
  private void logCustomConfiguration() {
    final Path customPropsPath = ConfigManager.runDirPath().resolve("custom.py");
    // A missing file is logged at info level and is not an error.
    if (!Files.exists(customPropsPath)) {
      log.info("Could not find custom.py");
      return;
    }

    try {
      final Properties customProps = new Properties();
      try (FileInputStream fis = new FileInputStream(customPropsPath.toFile())) {
        customProps.load(fis);

        for (String key : customProps.stringPropertyNames()) {
          final String value = customProps.getProperty(key);
          log.info("custom.py: {}: {}", key, value);
        }
      }
    } catch (IOException e) {
      // Read failures are logged as a warning and do not stop start-up.
      log.warn("Error reading custom.py file: {}", e.getMessage());
    }
  }
}
