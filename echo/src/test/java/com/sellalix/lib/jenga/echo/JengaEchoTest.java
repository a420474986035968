/*
 * Starts one JengaEcho server for the whole class on a port the system picks, with a SystemHandler
 * and two test handlers, and drives it over HTTP with the JDK HttpClient. The port is taken from
 * the server's own start log message, caught by a logback ListAppender attached to its logger only
 * while it starts. Tests check path and method matching, a 400 from a handler that cannot parse
 * its body, a 500 from one that throws, and the JSON, HTML and Prometheus text of the /system
 * endpoints.
 */
package com.sellalix.lib.jenga.echo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellalix.lib.jenga.echo.data.JsonData;
import com.sellalix.lib.jenga.echo.handlers.SystemHandler;
import com.sellalix.lib.jenga.echo.spec.EndpointHandler;
import com.sellalix.lib.jenga.echo.spec.RequestContext;
import com.sellalix.lib.jenga.echo.spec.RequestMethod;
import com.sellalix.lib.jenga.echo.spec.RequestOutcome;
import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.lib.jenga.monitoring.micrometer.PrometheusCommonConfig;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.assertj.core.api.Assertions.assertThat;

class JengaEchoTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One client is reused by every request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Both are set once in start and read by every test.
     */
    private static JengaEcho echo;
    private static int port;

    /** Echoes the posted JSON back with the handler's own field added. */
    static class EchoHandler implements EndpointHandler {
        /**
         * Given without a leading slash, yet served at /echo, as the test below shows.
         */
        public String path() { return "echo"; }
        /**
         * Only POST and PUT; a GET to the same path is expected to give 404.
         */
        public Stream<RequestMethod> methods() { return Stream.of(RequestMethod.POST, RequestMethod.PUT); }
        public RequestOutcome handle(RequestContext ctx) {
            try {
                // A body that is not JSON fails here with an IOException and becomes a 400.
                JsonData data = ctx.parseBodyAs(JsonData.class);
                // send sets X-Tag to t1 on every request, so "seen" is expected to be t1.
                data.put("seen", ctx.getHeaderFirstValue("X-Tag"));
                return RequestOutcome.builder().payload(data).build();
            } catch (IOException e) {
                return RequestOutcome.badRequest();
            }
        }
    }

    /** Fails on every request, as a handler with a bug would. */
    static class FailingHandler implements EndpointHandler {
        public String path() { return "fail"; }
        public Stream<RequestMethod> methods() { return Stream.of(RequestMethod.GET); }
        public RequestOutcome handle(RequestContext ctx) {
            // Lets the test check that an exception thrown by a handler reaches the client as a
            // 500.
            throw new IllegalStateException("handler failed");
        }
    }

    /**
     * The result's message is the name plus " up" or " down", and its flag is ok.
     */
    static HealthCheck check(String name, boolean ok) {
        return new HealthCheck() {
            public String checkName() { return name; }
            public CheckResult runCheck() { return new CheckResult(name + (ok ? " up" : " down"), ok); }
        };
    }

    @BeforeAll
    static void start() throws IOException {
        Manifest manifest = new Manifest();
        // /system/info is expected to show the Implementation-Title set here.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "relay");
        // One passing and one failing check, so the health status is expected to be "unstable"
        // with ok false.
        SystemHandler system = new SystemHandler()
                .withManifest(manifest)
                .withHealthChecks(check("ports", true), check("api", false))
                .withPrometheusRegistry(PrometheusCommonConfig.newRegistryWithCommonOptions());
        // Port 0: the system picks a free port, bound at once, and the server logs which one it got.
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(JengaEcho.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        // The appender is started and attached before start, so the server's start message is
        // caught.
        logged.start();
        log.addAppender(logged);
        try {
            echo = JengaEcho.configure(system, new EchoHandler(), new FailingHandler()).start(0);
        } finally {
            // Detached in finally so later log events are not collected, even if start fails.
            log.detachAppender(logged);
        }
        // The first argument of the start message is the bound port; orElseThrow fails the setup
        // if no such message was logged.
        port = (Integer) logged.list.stream().filter(e -> e.getMessage().startsWith("Server started on port"))
                .findFirst().orElseThrow().getArgumentArray()[0];
    }

    @AfterAll
    static void stop() {
        echo.stop();
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("X-Tag", "t1");
        // A null body sends no body at all.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode getJson(String path) throws Exception {
        HttpResponse<String> resp = send("GET", path, null);
        assertThat(resp.statusCode()).as(path).isEqualTo(200);
        // The header is compared as an exact string, so any change in the server's spelling fails
        // every JSON check.
        assertThat(resp.headers().firstValue("Content-Type")).as(path).hasValue("Application/json");
        return JSON.readTree(resp.body());
    }

    @Test
    void servesAHandlerOnlyForItsMethodsAndPath() throws Exception {
        // The non-ASCII value checks that the body survives the round trip unchanged.
        HttpResponse<String> resp = send("POST", "/echo", "{\"name\":\"ñandú\"}");
        assertThat(resp.statusCode()).isEqualTo(200);
        JsonNode body = JSON.readTree(resp.body());
        assertThat(body.get("name").asText()).isEqualTo("ñandú");
        assertThat(body.get("seen").asText()).isEqualTo("t1");

        assertThat(send("POST", "/echo", "not json").statusCode()).isEqualTo(400);
        // Wrong method, a sub-path, an unknown path and a POST to a GET-only system page all give
        // 404.
        assertThat(send("GET", "/echo", null).statusCode()).isEqualTo(404);
        assertThat(send("POST", "/echo/more", "{}").statusCode()).isEqualTo(404);
        assertThat(send("GET", "/nothing", null).statusCode()).isEqualTo(404);
        assertThat(send("POST", "/system/ping", null).statusCode()).isEqualTo(404);
    }

    @Test
    void strictMatchingRejectsSubPathsThatEndLikeThePath() throws Exception {
        // Paths that merely contain or repeat "echo" do not match it.
        assertThat(send("POST", "/echo/echo", "{}").statusCode()).isEqualTo(404);
        assertThat(send("POST", "/echoecho", "{}").statusCode()).isEqualTo(404);
    }

    @Test
    void aFailingHandlerAnswersWithAServerError() throws Exception {
        assertThat(send("GET", "/fail", null).statusCode()).isEqualTo(500);
    }

    @Test
    void systemHandlerAnswersEveryEndpoint() throws Exception {
        // The index page lists links to each system endpoint, with inline CSS.
        HttpResponse<String> listing = send("GET", "/system", null);
        assertThat(listing.headers().firstValue("Content-Type")).hasValue("text/html");
        assertThat(listing.headers().firstValue("Cache-Control")).hasValue("must-revalidate,no-cache,no-store");
        assertThat(listing.body()).contains("<a href=\"/system/ping\">Ping</a>", "<a href=\"/system/prometheus\">Prometheus</a>",
                ".content{margin:auto; text-align:center; width:50%;}");

        assertThat(send("GET", "/system/ping", null).body()).isEqualTo("pong");

        JsonNode info = getJson("/system/info");
        assertThat(info.at("/manifest/Implementation-Title").asText()).isEqualTo("relay");
        // Uptime is a java.time Duration string, which begins with "PT".
        assertThat(info.at("/time/uptime").asText()).startsWith("PT");

        // Both paths are expected to give the same health report.
        for (String path : new String[]{"/system/health", "/system/healthcheck"}) {
            JsonNode health = getJson(path);
            assertThat(health.get("status").asText()).isEqualTo("unstable");
            assertThat(health.get("ok").asBoolean()).isFalse();
            assertThat(health.at("/results/api/message").asText()).isEqualTo("api down");
            assertThat(health.at("/results/ports/ok").asBoolean()).isTrue();
            // The report has no "checks" field; results are keyed by check name.
            assertThat(health.has("checks")).isFalse();
        }

        JsonNode runtime = getJson("/system/runtime");
        // Heap and memory sizes are strings ending in "m".
        assertThat(runtime.at("/heap/used").asText()).endsWith("m");
        assertThat(runtime.at("/memory/max").asText()).endsWith("m");
        assertThat(runtime.at("/server/processors").asInt()).isPositive();
        assertThat(runtime.at("/threads/current").asInt()).isPositive();
        // The server runs in the test's JVM, so its pid is this process's.
        assertThat(runtime.at("/vmInfo/pid").asLong()).isEqualTo(ProcessHandle.current().pid());

        JsonNode dump = getJson("/system/dump");
        assertThat(dump.isArray()).isTrue();
        JsonNode self = null;
        // Finds the test thread by id; it is blocked inside send while the dump is taken.
        for (JsonNode t : dump) {
            if (t.get("id").asLong() == Thread.currentThread().getId()) {
                self = t;
            }
        }
        assertThat(self).isNotNull();
        assertThat(self.get("name").asText()).isEqualTo(Thread.currentThread().getName());
        // The state of a thread waiting for a reply is not fixed (it may be RUNNABLE): only that it is one.
        assertThat(Thread.State.valueOf(self.get("state").asText())).isNotNull();
        // The stack of the test thread passes through send.
        assertThat(self.get("stack").toString()).contains("JengaEchoTest.send");

        HttpResponse<String> prometheus = send("GET", "/system/prometheus", null);
        assertThat(prometheus.headers().firstValue("Content-Type")).hasValue("text/plain");
        // Prometheus text holds JVM memory and thread metrics from the registry given to
        // SystemHandler.
        assertThat(prometheus.body()).contains("jvm_memory_used_bytes", "jvm_threads_live_threads");
    }
}
