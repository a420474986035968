/*
 * STAND-IN for the query API client lt.api.client.serrea.QueryClient, used by the relay daemon's
 * test send; only the members the daemon calls. send() posts {"query","from","to"} as JSON to the
 * uri with the API key header (through the HTTP proxy when one is given) and builds the reply:
 * a QueryJsonResponse for a 200 JSON reply, else a not-OK BasicResponse.
 */
package lt.api.client.serrea;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lt.api.client.serrea.auth.ApiKeyCredential;
import lt.api.client.serrea.exception.BadParametersException;
import lt.api.client.serrea.response.BasicResponse;
import lt.api.client.serrea.response.QueryJsonResponse;

import org.apache.http.auth.UsernamePasswordCredentials;

public class QueryClient {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String uri;
    private final Proxy proxy;
    private int socketTimeout;
    private ApiKeyCredential credential;
    private UsernamePasswordCredentials proxyCredential;
    private String query;
    private Long from;
    private Long to;

    public QueryClient(String uri, String proxyHost, Integer proxyPort) throws BadParametersException {
        if (uri == null || uri.isBlank()) {
            throw new BadParametersException("The query API uri is missing");
        }
        this.uri = uri;
        this.proxy = proxyHost == null || proxyHost.isBlank() ? Proxy.NO_PROXY
            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort != null ? proxyPort : 80));
    }

    public QueryClient socketTimeout(int millis) {
        this.socketTimeout = millis;
        return this;
    }

    public QueryClient useCredential(ApiKeyCredential credential) {
        this.credential = credential;
        return this;
    }

    public QueryClient useProxyCredential(UsernamePasswordCredentials proxyCredential) {
        this.proxyCredential = proxyCredential;
        return this;
    }

    public QueryClient query(String query) {
        this.query = query;
        return this;
    }

    public QueryClient from(long epochSeconds) {
        this.from = epochSeconds;
        return this;
    }

    public QueryClient to(long epochSeconds) {
        this.to = epochSeconds;
        return this;
    }

    public BasicResponse send() throws BadParametersException, IOException {
        if (query == null || query.isBlank()) {
            throw new BadParametersException("The query is missing");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("query", query);
        if (from != null) {
            body.put("from", from);
        }
        if (to != null) {
            body.put("to", to);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection(proxy);
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(socketTimeout);
            conn.setReadTimeout(socketTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (credential != null) {
                conn.setRequestProperty("x-logtrust-domain-apikey", credential.getApiKey());
            }
            if (proxyCredential != null) {
                String basic = proxyCredential.getUserName() + ":" + proxyCredential.getPassword();
                conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = conn.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status == 200) {
                return new QueryJsonResponse(status, reply, MAPPER.readValue(reply, QueryJsonResponse.Data.class));
            }
            return new BasicResponse(status, reply);
        } finally {
            conn.disconnect();
        }
    }
}
