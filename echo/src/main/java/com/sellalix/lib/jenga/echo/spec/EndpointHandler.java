package com.sellalix.lib.jenga.echo.spec;

import java.util.stream.Stream;

/**
 * path() gets a leading slash and becomes a context. methods() is called on every request, so it
 * must return a fresh stream each time. handle runs only for matching requests.
 */
public interface EndpointHandler {
    /**
     * The relative path the handler associates to.
     *
     * @return the path
     */
    String path();

    /**
     * HTTP Request methods handled by this handler.
     *
     * @return methods
     */
    Stream<RequestMethod> methods();

    /**
     * Method representing the logic executed after a request is received
     *
     * @param ctx the context object representing a received HTTP request
     * @return the outcome to return to the client
     */
    RequestOutcome handle(RequestContext ctx);

    /**
     * Set whether the request path must be exactly this.path();
     * otherwise any path of the context matches.
     *
     * @return whether to perform strict comparison of paths
     */
    @SuppressWarnings("unused")
    // left for derived classes usage
    default boolean strictMatching() {
        // Strict by default, meaning the request path must be exactly path().
        return true;
    }
}
