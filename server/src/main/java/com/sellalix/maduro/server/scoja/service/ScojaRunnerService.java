/*
 * Starts and stops a background Scoja server and tracks whether it should be running. init claims
 * the running flag atomically and hands a worker to the executor. The worker creates, configures
 * and starts Scoja and publishes it in a shared volatile field. stop clears the flag and stops the
 * published instance, and because stop can arrive mid-start, the worker re-checks the flag after
 * starting.
 */
package com.sellalix.maduro.server.scoja.service;

import com.sellalix.maduro.server.config.ConfigManager;
import com.sellalix.maduro.server.logging.LogKeys;
import com.sellalix.maduro.server.scoja.exception.ScojaRunnerException;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.scoja.server.Scoja;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScojaRunnerService {

    private static final Logger log = LoggerFactory.getLogger(ScojaRunnerService.class);

    /**
     * Written on the worker thread and read by stop on another thread; null until the first worker
     * creates an instance.
     */
    private volatile Scoja scoja;
    private final Executor scojaExecutor;
    /**
     * Records the requested state: true from a successful init until stop, even while Scoja is
     * still starting.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    public ScojaRunnerService(Executor executor) {
        scojaExecutor = executor;
    }

    public ScojaRunnerService() {
        // With one thread, a start queued after a stop waits for the previous start to finish.
        this(Executors.newSingleThreadExecutor());
    }

    public void init() {
        init(ConfigManager.runDirPath().toString());
    }

    public void init(String configPath) {

        try {
            log.info("Starting Scoja service...");
            if (running.compareAndSet(false, true)) {
                scojaExecutor.execute(new ScojaWorker(configPath));
            } else {
                log.info("Could not start Scoja. It was already running.");
            }
        } catch (Exception e) {
            // Resets the flag if handing off the worker fails, so a later init can retry.
            running.set(false);
            log.error("Error initializing Scoja {} ", e.getMessage(), e);
        }
    }

    public void stop() {
        log.info(LogKeys.SYSLOG_RELAY_CONF, "Stopping Scoja service...");
        if (running.compareAndSet(true, false)) {
            // Read once so the check and the call see the same instance; if none exists yet, the
            // worker's own flag check stops it.
            Scoja current = scoja;
            if (current != null) {
                current.stop();
            }
        } else {
            log.info("Scoja is already stopped. Nothing to do here.");
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * This class is used to run Scoja in background. Scoja is started with 2 configuration files from the given
     * directory: "all-internal.conf" and "all-external.conf".
     */
    private class ScojaWorker implements Runnable {

        private static final String JYTHON_CACHE_PROPERTY = "python.cachedir";

        private final String configPath;

        ScojaWorker(String configPath) {
            this.configPath = configPath;
        }

        @Override
        public void run() {
            start(configPath);
        }

        private void start(String configPath) {
            try {
                String[] args = {"-r", "5s", "-j", configPath + "/all-internal.conf",
                        "-j", configPath + "/all-external.conf"};

                setJythonCacheDir();

                scoja = new Scoja();
                scoja.processArguments(args);
                scoja.prepare();
                scoja.start();
                if (!running.get()) {
                    scoja.stop();
                }

                log.info("Started Scoja service");

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Clears the flag so init can retry; with the default executor the exception ends
                // only this task and never reaches the init caller.
                stop();
                throw new ScojaRunnerException("Error creating Scoja instance");
            }
        }

        private void setJythonCacheDir() {
            String scojaJarPath = new File(Scoja.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                    .getParent();
            // An existing python.cachedir property wins; otherwise the cache goes in a cachedir
            // folder beside the Scoja jar.
            String jythonCachePath = System.getProperty(JYTHON_CACHE_PROPERTY, Path.of(scojaJarPath, "cachedir").toString());
            log.info("Set Jython cache directory to: {}", jythonCachePath);
            System.setProperty(JYTHON_CACHE_PROPERTY, jythonCachePath);
        }
    }
}
