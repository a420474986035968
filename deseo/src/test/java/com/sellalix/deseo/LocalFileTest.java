/*
 * Writes through Syslog URIs that name a local file and reads the file back. Three stage names are
 * each checked for truncating by default and for appending with append=true. The gzip stage is
 * checked by decompressing its output, and relp is refused for a file. Two cases build a
 * per-thread PipelineProvider whose only pipeline is closed while in its rotation. Under a
 * timeout, they check that closing the provider returns and that acquiring fails with
 * IllegalStateException instead of hanging.
 */
package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.observer.NoOpInternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.provider.PipelineProvider;
import com.sellalix.deseo.internal.pipeline.provider.PipelineProviderFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializerFactory;
import com.sellalix.deseo.pipeline.MultiplePipelinePolicy;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The local file target ({@code syslog:/path}), with and without append, gzip to a file, and a per-thread provider over it. */
class LocalFileTest {

    @TempDir Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"file", "filencb", "filencab"})
    void writesLinesToTheFileAndAppendsOnlyWhenAsked(String stage) throws Exception {
        Path log = dir.resolve("out.log");
        // Without append, the file is created or truncated.
        try (Syslog syslog = new Syslog("syslog:" + log + "#noformat/" + stage)) {
            syslog.send("one");
        }
        try (Syslog syslog = new Syslog("syslog:" + log + "?append=true#noformat/" + stage)) {
            syslog.send("two");
        }
        // Each send ends in a newline, and append=true kept "one" ahead of "two".
        assertThat(Files.readString(log)).isEqualTo("one\ntwo\n");
        try (Syslog syslog = new Syslog("syslog:" + log + "#noformat/" + stage)) {
            syslog.send("three");
        }
        // Opening again without append dropped both earlier lines.
        assertThat(Files.readString(log)).isEqualTo("three\n");
    }

    /** A per-thread provider whose one pipeline was closed while in the rotation. */
    PipelineProvider providerWithAClosedPipeline() throws Exception {
        // At most one client, per thread, so the provider has a single pipeline to hand out.
        SyslogConfig config = new SyslogConfig.SyslogConfigBuilder().withMaxConcurrentClients(1)
                .withMultiplePipelinePolicy(MultiplePipelinePolicy.PER_THREAD).build();
        SyslogUri uri = new SyslogUri("syslog:" + dir.resolve("out.log"));
        InternalDataNotifier notifier = new NoOpInternalDataNotifier();
        PipelineProvider provider = PipelineProviderFactory.create(uri, notifier, PipelineReinitializerFactory.create(uri, notifier, config), config);
        Pipeline pipeline = provider.acquirePipeline();
        // The pipeline is closed before it is released, so it goes back into the rotation already
        // closed.
        pipeline.close();
        provider.releasePipeline(pipeline);
        return provider;
    }

    @Test
    void aClosedPipelineLeavesThePerThreadRotation() throws Exception {
        PipelineProvider closing = providerWithAClosedPipeline();
        // assertTimeoutPreemptively fails after 10 seconds instead of letting a hang block the
        // suite.
        assertTimeoutPreemptively(Duration.ofSeconds(10), closing::close);
        // A fresh provider is needed, since the first one is now closed.
        PipelineProvider acquiring = providerWithAClosedPipeline();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThatThrownBy(acquiring::acquirePipeline)
                .isInstanceOf(IllegalStateException.class));
        // Closed after the check, so the provider does not outlive the test.
        acquiring.close();
    }

    @Test
    void gzipsToTheFileAndRejectsRelp() throws Exception {
        Path log = dir.resolve("out.log.gz");
        try (Syslog syslog = new Syslog("syslog:" + log + "?tag=g&hostname=h#gzip")) {
            syslog.send("compressed");
        }
        try (InputStream in = new GZIPInputStream(Files.newInputStream(log))) {
            // The header ends with the hostname and then the tag given in the URI, followed by the
            // message and a newline.
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).matches("<141>.* h g: compressed\n");
        }
        // RELP is refused at construction when the target is a file path.
        assertThatThrownBy(() -> new Syslog("syslog:" + log + "#relp")).isInstanceOf(IllegalArgumentException.class);
    }
}
