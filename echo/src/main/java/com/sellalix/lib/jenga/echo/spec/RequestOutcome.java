package com.sellalix.lib.jenga.echo.spec;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The expected outcome to an incoming request should return in order to
 * communicate to the client, including status code, body payload, and other metadata.
 * <p>
 * A RequestOutcome is represented by the following parts:
 *
 * <li><code>status</code> the http code indicating if everything went ok or there
 * was an error.</li>
 * <li><code>payload</code> Any object representing the body to serve to the client.
 * Note that unless the <code>payload</code> is of type String, any other type will
 * be serialized and by default the {@link RequestOutcome#contentType}
 * is return to client</li>
 * <li><code>contentType</code> the Content-Type that is set in the http response.
 * The default becoming <code>Application/json</code>. If provided and the <code>payload</code>
 * is a String it is assumed that the payload is already properly formatted for the
 * provided content type.</li>
 * </p>
 *
 * <p>
 * A set of static methods is useful in order to consistently building the proper http
 * codes to return to the client.
 * </p>
 * <br>
 * <code>Ok, bad-request, not-found, internal-error</code>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestOutcome {
    /**
     * Builder.Default keeps 200 when the builder does not set a status.
     */
    @Builder.Default
    private int status = 200;

    @Builder.Default
    private Object payload = null;

    /**
     * Applies to String payloads too, so non-JSON text needs an explicit contentType.
     */
    @Builder.Default
    private String contentType = EchoConstants.MEDIA_TYPE_JSON;

    /**
     * Status 200 with no payload, so no body or Content-Type is written.
     */
    public static RequestOutcome ok() {
        return builder().build();
    }

    public static RequestOutcome badRequest() {
        return builder().status(400).build();
    }

    public static RequestOutcome notFound() {
        return builder().status(404).build();
    }

    public static RequestOutcome internalError() {
        return builder().status(500).build();
    }

    /**
     * The payload is the String "class:message" and is written as-is. For example:
     * "java.lang.IllegalStateException:bad state". A null message gives "...:null".
     */
    public static RequestOutcome internalError(Throwable throwable) {
        String msg = throwable.getClass().getName() + ":" + throwable.getMessage();
        return builder().status(500).payload(msg).build();
    }
}
