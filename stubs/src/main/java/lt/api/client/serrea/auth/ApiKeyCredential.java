/*
 * STAND-IN for the query API client's API key credential (lt.api.client.serrea), used by the
 * relay daemon's test send; only the members the daemon calls.
 */
package lt.api.client.serrea.auth;

public class ApiKeyCredential {

    private final String apiKey;
    private final String apiSecret;

    public ApiKeyCredential(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }
}
