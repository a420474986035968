/*
 * Checks how ExceptionErrorDecoder turns error responses into MaduroApiException for four cases: a
 * legacy nested error body, a server error, a body that can't be parsed and a missing body.
 */
package com.sellalix.maduro.api.client.exception;

import static org.assertj.core.api.Assertions.assertThat;

import feign.Request;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExceptionErrorDecoderTest {

    /**
     * Builds a response with the given status and body and no headers, then decodes it as if it
     * came from RelaysAPI#getAll().
     */
    private static MaduroApiException decode(int status, String body) {
        Request request = Request.create(Request.HttpMethod.GET, "http://127.0.0.1/relays", Map.of(), null, StandardCharsets.UTF_8, null);
        Response response = Response.builder().status(status).request(request).headers(Map.of())
                .body(body, StandardCharsets.UTF_8).build();
        return (MaduroApiException) new ExceptionErrorDecoder().decode("RelaysAPI#getAll()", response);
    }

    @Test
    void legacyServerAndUnreadableBodies() {
        MaduroApiException legacy = decode(400, "{\"error\":{\"code\":1101,\"message\":\"bad name\"}}");
        assertThat(legacy.getCode()).isEqualTo(1101);
        assertThat(legacy.getMessage()).isEqualTo("bad name");

        // For a 503 the body's code and msg are not used: the code stays 0 and the message is the
        // generic one.
        MaduroApiException server = decode(503, "{\"code\":500,\"msg\":\"hidden\"}");
        assertThat(server.getHttpStatus()).isEqualTo(503);
        assertThat(server.getCode()).isZero();
        assertThat(server.getMessage()).isEqualTo("Error calling the API");

        // A body that isn't JSON gives the parsing message and keeps the parse failure as the
        // cause.
        MaduroApiException unreadable = decode(400, "not json");
        assertThat(unreadable.getMessage()).isEqualTo("Error parsing API response");
        assertThat(unreadable.getCause()).isNotNull();
    }

    @Test
    void clientErrorWithoutBody() {
        MaduroApiException empty = decode(404, null);
        assertThat(empty.getHttpStatus()).isEqualTo(404);
        assertThat(empty.getMessage()).isEqualTo("Error calling the API");
    }
}
