/*
 * Exercises the API clients end to end against a local cloud server that is started once for the
 * whole class. Tests check returned values, the server's stored state and the calls it recorded.
 * Each test sets up relays under its own names, because the server and its data are shared by
 * every test. Failures are captured through apiError and checked by code, HTTP status and message.
 */
package com.sellalix.maduro.api.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.maduro.api.client.api.FileDownloaderRelayManagerAPI;
import com.sellalix.maduro.api.client.api.OutputAPI;
import com.sellalix.maduro.api.client.api.RelayManagerAPI;
import com.sellalix.maduro.api.client.api.RelaysAPI;
import com.sellalix.maduro.api.client.api.RulesAPI;
import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.client.interceptor.StaticHmacInterceptor;
import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.enums.SourceFacility;
import com.sellalix.maduro.api.common.enums.SourceLevel;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.maduro.api.common.vo.DeleteRuleVO;
import com.sellalix.maduro.api.common.vo.OutputConfigVO;
import com.sellalix.maduro.api.common.vo.RelayVO;
import com.sellalix.maduro.api.common.vo.RuleVO;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.stubs.cloud.CloudStandIn;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaduroApiClientTest {

    private static CloudStandIn cloud;
    private static String uri;

    @BeforeAll
    static void startCloud() throws Exception {
        // The server is started before any test runs, and its API port forms the base URI that
        // every client uses.
        cloud = new CloudStandIn("k1", "s1").start(0, 0, 0);
        uri = "http://127.0.0.1:" + cloud.apiPort();
    }

    @AfterAll
    static void stopCloud() {
        cloud.close();
    }

    /**
     * Builds a fresh client for one API interface, signed with the same key and secret the server
     * was created with, so one test can mix several interfaces.
     */
    private static <T> T client(Class<T> api) {
        return new MaduroApiClientBuilder().setInterceptor(new StaticHmacInterceptor("k1", "s1")).build(api, uri);
    }

    /**
     * A minimal rule in which only the name, source port and target tag vary; level is INFO,
     * facility is LOCAL0, and the other fields are null or false.
     */
    private static RuleVO rule(String name, int port, String tag) {
        return new RuleVO(null, null, name, null, null, null, null,
                new RuleVO.Source(port, null, null, null, null, null, null, null, null, null, null, null, SourceLevel.INFO, SourceFacility.LOCAL0),
                new RuleVO.Target(tag, false, null, false, false));
    }

    /**
     * Returns the MaduroApiException that the call throws, and any other exception escapes. A call
     * that succeeds fails the test, because the AssertionError is thrown outside the try.
     */
    private static MaduroApiException apiError(Runnable call) {
        try {
            call.run();
        } catch (MaduroApiException e) {
            return e;
        }
        throw new AssertionError("no MaduroApiException");
    }

    @Test
    void relayManagerSetsUpChecksSyncsAndCorrects() {
        RelayManagerAPI manager = client(RelayManagerAPI.class);
        // A new relay starts in APPLYING_CONFIG. Status lookups for an unknown name answer UNKNOWN
        // instead of failing.
        assertThat(manager.setup("m1", "10.0.0.1", "2.1.0", false, false)).isEqualTo(RelayStatus.APPLYING_CONFIG);
        assertThat(manager.checkExist("m1")).isTrue();
        assertThat(manager.checkExist("nobody")).isFalse();
        assertThat(manager.checkStatus("nobody")).isEqualTo(RelayStatus.UNKNOWN);
        assertThat(manager.syncStatus(StatusSyncRequest.builder().relayId("m1").status(RelayStatus.ACTIVE).build())).isEqualTo(RelayStatus.ACTIVE);
        assertThat(manager.checkStatus("m1")).isEqualTo(RelayStatus.ACTIVE);

        manager.changeLocalSyslogForwarding("m1", true);
        assertThat(manager.getLocalSyslogForwarding("m1")).isTrue();

        // A legacy target correction of 300 MB, given in whole bytes, shows up as the output
        // config's memory buffer size, which is read as a double.
        manager.correctTarget("m1", Target.builder().memoryBuffLimit(300L * OutputConfigVO.MEGABYTE).build());
        assertThat(client(OutputAPI.class).get("m1").memoryBufferSize()).isEqualTo(300.0 * OutputConfigVO.MEGABYTE);

        // Mirroring copies rules from the first relay to the second, so m2 ends up with m1's
        // single rule r1.
        manager.setup("m2", "10.0.0.2", "2.1.0", false, false);
        client(RulesAPI.class).create("m1", false, List.of(rule("r1", 1514, "my.app")));
        manager.mirrorConfig("m1", "m2");
        assertThat(client(RulesAPI.class).getAll("m2")).extracting(RuleVO::name).containsExactly("r1");

        // Setting up an existing relay again is refused with 409, ERROR_EXISTING_RELAY and a
        // message naming the relay. The same call with a new version and its last flag set to true
        // succeeds.
        MaduroApiException existing = apiError(() -> manager.setup("m1", "10.0.0.1", "2.1.0", false, false));
        assertThat(existing.getCode()).isEqualTo(ResponseCode.ERROR_EXISTING_RELAY.getCode());
        assertThat(existing.getHttpStatus()).isEqualTo(409);
        assertThat(existing.getMessage()).contains("m1");
        assertThat(manager.setup("m1", "10.0.0.1", "2.2.0", false, true)).isEqualTo(RelayStatus.APPLYING_CONFIG);
        // The server records each request as its method and path, which lets the test check which
        // legacy endpoints were reached.
        assertThat(cloud.calls()).contains("POST /relay/setup", "POST /relay/mirror", "POST /relay/correctTarget");
    }

    @Test
    void relaysApiListsActivatesSyncsClonesAndDeletes() {
        // The fourth setup argument is true here, and the relay read back reports
        // allowsImpersonation.
        client(RelayManagerAPI.class).setup("a1", "10.0.0.3", "2.1.0", true, false);
        RelaysAPI relays = client(RelaysAPI.class);

        RelayVO a1 = relays.get("a1");
        assertThat(a1.status()).isEqualTo(RelayStatus.APPLYING_CONFIG);
        assertThat(a1.allowsImpersonation()).isTrue();
        assertThat(a1.creationDate()).isNotNull();
        assertThat(relays.getAll()).extracting(RelayVO::name).contains("a1");

        // Each lifecycle call is followed by a read that shows its effect on status: deactivate
        // gives INACTIVE, activate gives APPLYING_CONFIG (read from the server's own state), sync
        // gives the reported ERROR, and renewCert gives APPLYING_CONFIG_GEN_CERT.
        relays.deactivate("a1");
        assertThat(relays.get("a1").status()).isEqualTo(RelayStatus.INACTIVE);
        relays.activate("a1");
        assertThat(cloud.status("a1")).isEqualTo(RelayStatus.APPLYING_CONFIG);
        relays.sync("a1", StatusSyncRequest.builder().relayId("a1").status(RelayStatus.ERROR).build());
        assertThat(relays.get("a1").status()).isEqualTo(RelayStatus.ERROR);
        relays.renewCert("a1");
        assertThat(relays.get("a1").status()).isEqualTo(RelayStatus.APPLYING_CONFIG_GEN_CERT);
        relays.changeLocalSyslogFwd("a1", true);
        assertThat(relays.get("a1").localSyslogForwarding()).isTrue();

        // The clone starts INACTIVE even though its source is in another status. Once the clone is
        // deleted, reading it fails with 404, RELAY_NOT_FOUND and a non-blank cid.
        relays.clone("a1", "a2");
        assertThat(relays.get("a2").status()).isEqualTo(RelayStatus.INACTIVE);
        relays.delete("a2");
        MaduroApiException gone = apiError(() -> relays.get("a2"));
        assertThat(gone.getCode()).isEqualTo(ResponseCode.RELAY_NOT_FOUND.getCode());
        assertThat(gone.getHttpStatus()).isEqualTo(404);
        assertThat(gone.getCid()).isNotBlank();
    }

    @Test
    void rulesApiCreatesUpdatesAndDeletes() {
        client(RelayManagerAPI.class).setup("r1", "10.0.0.4", "2.1.0", false, false);
        RulesAPI rules = client(RulesAPI.class);

        // Rules come back in the order they were created, with their level and facility intact.
        rules.create("r1", false, List.of(rule("syslog", 514, "my.app"), rule("fw", 1514, "my.fw")));
        List<RuleVO> stored = rules.getAll("r1");
        assertThat(stored).extracting(RuleVO::name).containsExactly("syslog", "fw");
        assertThat(stored.get(0).source().level()).isEqualTo(SourceLevel.INFO);
        assertThat(stored.get(0).source().facility()).isEqualTo(SourceFacility.LOCAL0);

        RuleVO fw = stored.get(1);
        // Both update forms are used. One takes the whole rule with its id and order; the other
        // takes the id separately and moves syslog to port 601.
        rules.update("r1", new RuleVO(fw.id(), fw.order(), "fw", "edited", null, null, null, fw.source(), fw.target()));
        rules.update("r1", stored.get(0).id(), rule("syslog", 601, "my.app"));
        // Deleting fw by name leaves only the syslog rule, so port 601 is the only port left.
        rules.delete("r1", new DeleteRuleVO("fw"));
        stored = rules.getAll("r1");
        assertThat(stored).extracting(r -> r.source().port()).containsExactly(601);

        // With the flag set to true, creation replaces all existing rules instead of adding to
        // them.
        rules.create("r1", true, List.of(rule("only", 5000, "a.b")));
        assertThat(rules.getAll("r1")).extracting(RuleVO::name).containsExactly("only");

        // Port 70000 is above 65535 and the tag a..b has an empty segment, so the batch fails
        // validation. Deleting a rule name that doesn't exist gives RULE_NOT_FOUND.
        assertThat(apiError(() -> rules.create("r1", false, List.of(rule("bad", 70000, "a..b")))).getCode())
                .isEqualTo(ResponseCode.VALIDATION_ERROR.getCode());
        assertThat(apiError(() -> rules.delete("r1", new DeleteRuleVO("missing"))).getCode())
                .isEqualTo(ResponseCode.RULE_NOT_FOUND.getCode());
    }

    @Test
    void outputApiReadsAndUpdates() {
        client(RelayManagerAPI.class).setup("o1", "10.0.0.5", "2.1.0", false, false);
        OutputAPI output = client(OutputAPI.class);
        // The first two values are left null. The rest set the memory and disk buffer sizes,
        // socket timeout, socket buffer size, keep-alive and compression.
        OutputConfigVO changed = new OutputConfigVO(null, null, 512.0 * OutputConfigVO.MEGABYTE, 1024.0 * OutputConfigVO.MEGABYTE,
                60, 256 * 1024, false, Compression.GZIP);

        output.update("o1", changed);

        // The read after the update compares equal to the config that was sent, including the null
        // fields.
        assertThat(output.get("o1")).isEqualTo(changed);
        // A 2048 MB memory buffer is rejected with INVALID_OUTPUT_CONFIG_PARAM, while 512 MB was
        // accepted above.
        OutputConfigVO tooBig = new OutputConfigVO(null, null, 2048.0 * OutputConfigVO.MEGABYTE, null, null, null, null, Compression.NONE);
        assertThat(apiError(() -> output.update("o1", tooBig)).getCode()).isEqualTo(ResponseCode.INVALID_OUTPUT_CONFIG_PARAM.getCode());
    }

    @Test
    void configDownloadIsTheRelayTar() throws Exception {
        client(RelayManagerAPI.class).setup("t1", "10.0.0.6", "2.1.0", false, false);
        client(RulesAPI.class).create("t1", false, List.of(rule("syslog", 514, "my.app"), rule("other", 1514, "my.other")));

        byte[] tar = client(FileDownloaderRelayManagerAPI.class).updateConfig("t1", "2.1.0", null, false);

        // The bytes of each tar entry are read into a map keyed by entry name, so each file's
        // contents can be checked.
        Map<String, byte[]> entries = new HashMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(tar))) {
            while (in.getNextEntry() != null) {
                entries.put(in.getCurrentEntry().getName(), in.readAllBytes());
            }
        }
        // The archive holds exactly four entries. The ports file joins tcp and the rule ports with
        // '|', giving tcp|514|1514. The target file has a memory buffer of 1073741824 bytes (1024
        // × 1024 × 1024) and no compression, because this relay's output was never changed.
        assertThat(entries).containsOnlyKeys("pass.temp", "rules/ports.cfg", "rules/target.pconf", "keys/client.jks");
        assertThat(new String(entries.get("rules/ports.cfg"))).isEqualTo("tcp|514|1514\n");
        assertThat(new String(entries.get("rules/target.pconf"))).contains("\nmemoryBufferLimit = \"1073741824\",\n", "\ncompression = \"none\"");

        // After the relay reports ACTIVE there is no pending configuration, so the same download
        // is refused with ERROR_NO_PENDING_CONFIGURATION.
        client(RelayManagerAPI.class).syncStatus(StatusSyncRequest.builder().relayId("t1").status(RelayStatus.ACTIVE).build());
        assertThat(apiError(() -> client(FileDownloaderRelayManagerAPI.class).updateConfig("t1", "2.1.0", null, false)).getCode())
                .isEqualTo(ResponseCode.ERROR_NO_PENDING_CONFIGURATION.getCode());
    }

    @Test
    void wrongSecretIsRefused() {
        // The key is the same but the secret differs, so the server answers 401, which the client
        // maps to the GENERIC code.
        RelaysAPI relays = new MaduroApiClientBuilder().setInterceptor(new StaticHmacInterceptor("k1", "wrong")).build(RelaysAPI.class, uri);

        MaduroApiException e = apiError(relays::getAll);

        assertThat(e.getHttpStatus()).isEqualTo(401);
        assertThat(e.getCode()).isEqualTo(ResponseCode.GENERIC.getCode());
    }
}
