/*
 * Wraps one HttpExchange and the server's ObjectMapper so a handler can read the request URI,
 * headers and JSON body and set response headers; JengaEcho builds a new one for each matched
 * request.
 */
package com.sellalix.lib.jenga.echo.spec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * This class hides details related to the processing of the incoming request
 * from the implementation of a EndpointHandler.
 */
public class RequestContext {

    private final HttpExchange exchange;
    private final ObjectMapper mapper;

    public RequestContext(HttpExchange exchange, ObjectMapper mapper) {
        this.exchange = exchange;
        this.mapper = mapper;
    }

    public URI getRequestURI() {
        return exchange.getRequestURI();
    }

    /**
     * Reads the request stream through Jackson, so the body can be parsed only once per request.
     */
    public <T> T parseBodyAs(Class<? extends T> clazz) throws IOException {
        InputStream requestBody = exchange.getRequestBody();
        return mapper.readValue(requestBody, clazz);
    }

    public String getHeaderFirstValue(String header) {
        return exchange.getRequestHeaders().getFirst(header);
    }

    @SuppressWarnings("unused")
    public List<String> getHeaderValues(String header) {
        // Header names are matched without regard to case; null is returned when the header is
        // absent.
        return exchange.getRequestHeaders().get(header);
    }

    @SuppressWarnings("UnusedReturnValue")
    public RequestContext setResponseHeader(String key, String value) {
        exchange.getResponseHeaders().set(key, value);
        return this;
    }

    public HttpExchange getWrappedHttpExchange() {
        return exchange;
    }
}
