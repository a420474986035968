package com.sellalix.maduro.api.client.interceptor;

/**
 * HMAC interceptor signing every request with a fixed API key and secret.
 */
public class StaticHmacInterceptor extends AbstractHmacInterceptor {

	private final String apiKey;
	private final String apiSecret;

	public StaticHmacInterceptor(String apiKey, String apiSecret) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	@Override
	public String getApiSecret() {
		return apiSecret;
	}
}
