/*
 * Launches the daemon's main class as a separate JVM with a 256 MB heap on a scratch conf copy. It
 * expects the process to exit with status 1 within 60 seconds after printing the
 * insufficient-memory message.
 */
package com.sellalix.maduro.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class StartUpHeapCheckTest {

    @Test
    void refusesToStartWithAHeapTooSmallForTheOutputBuffer() throws Exception {
        Path conf = Files.createTempDirectory("maduro-conf");
        try {
            FileSystemUtils.copyRecursively(Path.of("conf"), conf);
            Path log = conf.resolve("daemon.out");
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // The child uses this JVM's java binary and classpath. stderr is merged into
            // daemon.out, so the message is found whichever stream carries it.
            Process daemon = new ProcessBuilder(java, "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                "-DMADURO_CONF=" + conf, Maduro.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // If the process is still running after 60 seconds, this assertion fails before
            // exitValue is read.
            assertThat(daemon.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(daemon.exitValue()).isEqualTo(1);
            assertThat(Files.readString(log, StandardCharsets.UTF_8))
                .contains("The relay cannot start. Insufficient memory configured.");
        } finally {
            // The scratch conf is deleted even when an assertion fails.
            FileSystemUtils.deleteRecursively(conf.toFile());
        }
    }
}
