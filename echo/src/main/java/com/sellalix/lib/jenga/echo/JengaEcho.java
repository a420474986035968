/*
 * Runs a small HTTP server on the JDK's built-in HttpServer and dispatches requests to
 * EndpointHandler instances. configure collects the handlers, customizeMapper and prettyPrint
 * adjust how payloads are serialized, and start binds the port, registers one context per handler
 * and starts serving. For each request, matches checks the method and path, handle produces a
 * RequestOutcome, and processOutcome writes its status, content type and body before the exchange
 * is closed. start must run before report and stop, which use the server it creates.
 */
package com.sellalix.lib.jenga.echo;

import com.sellalix.lib.jenga.echo.spec.EndpointHandler;
import com.sellalix.lib.jenga.echo.spec.RequestContext;
import com.sellalix.lib.jenga.echo.spec.RequestMethod;
import com.sellalix.lib.jenga.echo.spec.RequestOutcome;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.sellalix.lib.jenga.echo.spec.EchoConstants.HEADER_CONTENT_TYPE;

public class JengaEcho {

    private static final Logger log = LoggerFactory.getLogger(JengaEcho.class);
    /**
     * Read again on every request, both when building RequestContext and when writing the
     * response.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private List<EndpointHandler> endpoints = new ArrayList<>();
    private HttpServer server;
    private boolean prettyPrint = true;

    public static JengaEcho configure(EndpointHandler... endpoints) {
        JengaEcho je = new JengaEcho();
        // Copies the varargs into a new list; calling with no handlers gives a server with no
        // contexts.
        je.endpoints = Arrays.stream(endpoints).collect(Collectors.toList());
        return je;
    }

    public JengaEcho customizeMapper(Function<ObjectMapper, ObjectMapper> fn) {
        if (fn != null) {
            this.mapper = fn.apply(this.mapper);
        }
        return this;
    }

    public JengaEcho start(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        // A null executor makes the server use its default one, which runs handlers on the thread
        // created by start.
        this.server.setExecutor(null);
        if (endpoints.isEmpty()) {
            log.warn("JengaEcho starting without any endpoint handler");
        } else {
            //adding contexts to the server.
            endpoints.forEach(handler -> {
                log.info("Mapping '{}' to '{}'", handler.getClass().getName(), handler.path());
                // HttpServer routes a request to the context with the longest matching path
                // prefix, so a context for "/b" also receives "/b/c"; matches then decides whether
                // that request is accepted.
                server.createContext(effectivePath(handler), httpExchange -> {
                    if (matches(handler, httpExchange)) {
                        log.info("Processing '{}'", handler.path());
                        RequestContext ctx = new RequestContext(httpExchange, mapper);
                        try {
                            processOutcome(handler.handle(ctx), httpExchange);
                        } catch (RuntimeException e) {
                            log.warn("Exception processing {}  request to '{}'", httpExchange.getRequestMethod(), httpExchange.getRequestURI().toString(), e);
                            // A response code of -1 means no headers have been sent yet, so the
                            // 500 is only sent when the handler failed before any response
                            // started.
                            if (httpExchange.getResponseCode() == -1) {
                                httpExchange.sendResponseHeaders(500, 0);
                            }
                        }
                    } else {
                        // Reached on a method mismatch as well as a strict-path mismatch, so both
                        // give 404.
                        httpExchange.sendResponseHeaders(404, 0);
                    }
                    // Runs after success, a caught RuntimeException and a 404; it is skipped only
                    // if an IOException escapes the steps above.
                    httpExchange.close();
                });
            });
        }

        log.info("Starting server");
        this.server.start();
        log.info("Server started on port: {}", this.server.getAddress().getPort());
        return this;
    }

    public void report() {
        // Requires start to have been called, since server is null until then; the same holds for
        // stop.
        log.info("Listening at {} with endpoints:", server.getAddress());
        endpoints.forEach(handler -> log.info("➤ {}: {}", effectivePath(handler), handler.getClass()));
    }

    public JengaEcho stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
        return this;
    }

    public JengaEcho prettyPrint(boolean enabled) {
        this.prettyPrint = enabled;
        return this;
    }

    private boolean matches(final EndpointHandler handler, final HttpExchange exchange) {
        String methodString = exchange.getRequestMethod();
        RequestMethod requestMethod = RequestMethod.parse(methodString);
        // The parsed method is compared with == against each method the handler lists, so a
        // handler returning an empty stream never matches.
        if (handler.methods().anyMatch(m -> m == requestMethod)) {
            if (!handler.strictMatching()) {
                return true;
            } else {
                // Exact test on the effective handler path. For handler path "b", only the
                // request "/b" matches.
                return exchange.getRequestURI().getPath().equals(effectivePath(handler));
            }
        } else {
            return false;
        }
    }

    /**
     * A String payload is sent as-is in UTF-8, any other non-null payload is turned into JSON text
     * by the mapper, and a null payload sends only the status. For example, the payload "pong"
     * gives a 4-byte body with the outcome's content type.
     */
    private void processOutcome(final RequestOutcome result,
                                final HttpExchange exchange) throws IOException {

        Object payload = result.getPayload();
        byte[] body = new byte[0];

        try {
            if (payload != null) {
                // When provided payload type is String it is considered a
                // custom content type so avoid object-mapping.
                if (payload instanceof String) {
                    body = ((String) payload).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = prettyPrint
                            ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload).getBytes(StandardCharsets.UTF_8)
                            : mapper.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8);
                }

                String contentType = result.getContentType();
                // response headers must be set before they are sent
                exchange.getResponseHeaders().set(HEADER_CONTENT_TYPE, contentType);
                // The length passed is the byte count, not the character count: "é" takes 2 bytes
                // in UTF-8.
                exchange.sendResponseHeaders(result.getStatus(), body.length);
                OutputStream output = exchange.getResponseBody();
                output.write(body);
                output.flush();
            } else {
                exchange.sendResponseHeaders(result.getStatus(), 0);
            }
            log.debug("Returning status {}, payload size {}", result.getStatus(), body.length);
        } catch (IOException e) {
            log.warn("Exception thrown", e);
            exchange.sendResponseHeaders(500, 0);
        }
    }

    private String effectivePath(final EndpointHandler handler) {
        String path = handler.path();
        if (path == null) {
            throw new RuntimeException("Paths can not be null");
        } else {
            if (path.startsWith("http")) {
                throw new RuntimeException("Paths must be relative: " + path);
            }
            return path.startsWith("/") ? path : ("/" + path);
        }
    }
}
