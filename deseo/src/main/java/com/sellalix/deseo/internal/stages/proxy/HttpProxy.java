/*
 * Tunnels the pipeline's traffic through an HTTP proxy. When the output stream is built, it writes
 * a CONNECT request for the pipeline's target host and port to the next stage's output stream. It
 * then reads the proxy's status line from the next stage's input stream and parses the status code
 * from it. A 2xx code yields a pass-through stream over the next output stream. Any other code, an
 * unparsable line, an ended stream or an expired deadline ends in an IOException naming the proxy.
 */
package com.sellalix.deseo.internal.stages.proxy;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.ProxyStage;
import com.sellalix.deseo.stage.StageType;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HttpProxy extends AbstractLiquidStage<HttpProxyParameter> implements ProxyStage {

    static final String HTTP_PROXY_STAGE_NAME = "HttpProxy";

    static final int DEFAULT_HTTP_PROXY_PORT = 80;

    /**
     * Prefix shared by the read-failure and timeout messages in response(); the proxy host and
     * port are appended to it.
     */
    static final String COULD_NOT_RECEIVE_CONNECT_RESPONSE = "It was not possible to receive a CONNECT HTTP response from proxy ";

    /**
     * Named to match the stage fields declared in HttpProxyParameter; proxyTimeout is in
     * milliseconds, since response() adds it to System.currentTimeMillis().
     */
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUser;
    protected String proxyPassword;
    protected long proxyTimeout;

    public HttpProxy(Pipeline pipeline) {
        super(pipeline, name(), StageType.PROXY, HttpProxyParameter.class);
    }

    public static String name() {
        return HTTP_PROXY_STAGE_NAME;
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // Both next streams are required: the CONNECT request is written to one and the proxy's
        // reply is read from the other.
        assert nextOS != null;
        assert nextIS != null;

        /*
        First, send a CONNECT message to the proxy and check that it responds ok to that message. Then create an
        OutputStream that simply delegates all operations to nextOS, except close(), in which nothing is done, since
        this stage doesn't own that stream.
         */

        Pipeline p = pipeline();
        String proxyHostAndPort = proxyHost + ":" + proxyPort;
        // The request line and the Host header both use host(false) and port(false) joined by a
        // colon; e.g. host h and port 6514 give "CONNECT h:6514 HTTP/1.1".
        String targetHostAndPort = p.host(false) + ":" + p.port(false);

        StringBuilder requestBuilder = new StringBuilder()
                .append("CONNECT ").append(targetHostAndPort).append(" HTTP/1.1\r\n").append("Host: ").append(targetHostAndPort).append("\r\n");
        // Basic authentication is added only when user and password are both non-empty. If either
        // is left at its empty default, no Proxy-Authorization header is sent. The header value is
        // the Base64 of "user:password".
        if (!proxyUser.isEmpty() && !proxyPassword.isEmpty()) {
            String base64Credentials = Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes());
            requestBuilder.append("Proxy-Authorization: Basic ").append(base64Credentials).append("\r\n");
        }
        // The blank line ends the header block, and the proxy waits for it before replying.
        requestBuilder.append("\r\n");

        // first, send the CONNECT message to the proxy
        try {
            nextOS.write(requestBuilder.toString().getBytes(StandardCharsets.UTF_8));
            // Flushed so the whole request reaches the proxy before the code blocks reading the
            // reply.
            nextOS.flush();
        } catch (IOException ioe) {
            throw new IOException(String.format("It was not possible to send a CONNECT HTTP request to proxy %s", proxyHostAndPort), ioe);
        }

        // read the response
        String response = response(nextIS, proxyHostAndPort);
        // get the code
        int code = responseCode(response, proxyHostAndPort);
        // activate the proxy if success, or throw IOException on error
        if (code >= 200 && code <= 299)
            // close() is a no-op: the underlying nextOS stream is not managed by this stage
            return new FilterOutputStream(nextOS) {
                @Override
                public void close() { }
            };
        else
            throw new IOException(String.format("The proxy %s did not accept the CONNECT HTTP request ('%s')", proxyHostAndPort, response));
    }

    /**
     * Reads a single line, the status line, against a deadline of proxyTimeout ms from now. A
     * SocketTimeoutException from readLine, which can only arise if a read timeout is set on the
     * underlying socket, is swallowed, and the read is retried while the deadline has not passed.
     * The deadline is checked only between reads, so it does not cut a blocking read short. A
     * proxyTimeout of 0 or less skips the loop and fails at once.
     */
    @Nonnull
    private String response(@Nonnull InputStream nextIS, String proxyHostAndPort) throws IOException {

        long maxTimeMillis = System.currentTimeMillis() + proxyTimeout;
        BufferedReader br = new BufferedReader(new InputStreamReader(nextIS));
        String response;
        while (maxTimeMillis > System.currentTimeMillis()) {
            try {
                response = br.readLine();
                if (response == null)
                    throw new IOException("Input stream from proxy is at its end");
                return response;
            }
            catch (SocketTimeoutException e) {
                // Ignored: just repeat the loop check.
            }
            catch (IOException ioe) {
                throw new IOException(COULD_NOT_RECEIVE_CONNECT_RESPONSE + proxyHostAndPort, ioe);
            }
        }
        throw new IOException(COULD_NOT_RECEIVE_CONNECT_RESPONSE + proxyHostAndPort + ", due to the configured timeout");
    }

    /**
     * Takes the second space-separated field as the code. "HTTP/1.1 200 Connection established"
     * gives 200 and the tunnel is accepted. "HTTP/1.1 407 Proxy Authentication Required" gives
     * 407, which the caller rejects. An empty line (one field) or "HTTP/1.1 OK" (not numeric)
     * raises IOException quoting the line.
     */
    private static int responseCode(String response, String proxyHostAndPort) throws IOException {

        final String COULD_NOT_PARSE = String.format("It was not possible to parse the CONNECT HTTP response from proxy %s ('%s')", proxyHostAndPort, response);
        String[] responseFields = response.split(" ");
        if (responseFields.length < 2)
            throw new IOException(COULD_NOT_PARSE);
        try {
            return Integer.parseInt(responseFields[1]);
        } catch (NumberFormatException nfe) {
            throw new IOException(COULD_NOT_PARSE, nfe);
        }
    }

    /**
     * Reports the configured proxy endpoint, not the tunnel's target.
     */
    @Override
    public String proxyHost() {
        return proxyHost;
    }

    @Override
    public int proxyPort() {
        return proxyPort;
    }

}
