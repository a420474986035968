package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sellalix.deseo.syslog.Syslog;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The local file target ({@code syslog:/path}), with and without append, and gzip to a file. */
class LocalFileTest {

    @TempDir Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"file", "filencb", "filencab"})
    void writesLinesToTheFileAndAppendsOnlyWhenAsked(String stage) throws Exception {
        Path log = dir.resolve("out.log");
        try (Syslog syslog = new Syslog("syslog:" + log + "#noformat/" + stage)) {
            syslog.send("one");
        }
        try (Syslog syslog = new Syslog("syslog:" + log + "?append=true#noformat/" + stage)) {
            syslog.send("two");
        }
        assertThat(Files.readString(log)).isEqualTo("one\ntwo\n");
        try (Syslog syslog = new Syslog("syslog:" + log + "#noformat/" + stage)) {
            syslog.send("three");
        }
        assertThat(Files.readString(log)).isEqualTo("three\n");
    }

    @Test
    void gzipsToTheFileAndRejectsRelp() throws Exception {
        Path log = dir.resolve("out.log.gz");
        try (Syslog syslog = new Syslog("syslog:" + log + "?tag=g&hostname=h#gzip")) {
            syslog.send("compressed");
        }
        try (InputStream in = new GZIPInputStream(Files.newInputStream(log))) {
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).matches("<141>.* h g: compressed\n");
        }
        assertThatThrownBy(() -> new Syslog("syslog:" + log + "#relp")).isInstanceOf(IllegalArgumentException.class);
    }
}
