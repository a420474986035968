/*
 * Feign interceptor that signs each outgoing request with HMAC-SHA256 whenever a subclass supplies
 * an API key. HmacUtils hashes the key, the body and the current epoch-millisecond timestamp with
 * the secret. The interceptor then adds the timestamp, key and signature headers.
 */
package com.sellalix.maduro.api.client.interceptor;

import com.sellalix.maduro.api.client.etc.ClientConstants;
import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.client.util.HmacUtils;
import com.sellalix.madurocom.exception.ErrorResponse;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract interceptor to add HMAC headers.
 */
public abstract class AbstractHmacInterceptor implements RequestInterceptor {

	private final Logger log = LoggerFactory.getLogger(AbstractHmacInterceptor.class);

	public abstract String getApiKey();

	public abstract String getApiSecret();

	@Override
	public void apply(RequestTemplate template) {

		// With no key, the request goes out unsigned and no headers are added.
		if (getApiKey() == null || getApiKey().isEmpty()) {
			//Don't apply -> Return
			return;
		}

		try {
			// The same ts value is both signed and sent, so the receiver can rebuild the identical
			// payload.
			long ts = Instant.now().toEpochMilli();
			byte[] content = template.requestBody().asBytes();
			String body = content == null ? null : new String(content);

			String sign = HmacUtils.createHmacSignature(getApiKey(), getApiSecret(), ts, body);

			template.header(ClientConstants.HMAC_TIMESTAMP_HEADER, String.valueOf(ts));
			template.header(ClientConstants.HMAC_KEY_DOMAIN_HEADER, getApiKey());
			template.header(ClientConstants.HMAC_SIGNATURE, sign);
		} catch (Exception e) {
			log.warn("Exception thrown", e);
			// Status -1 marks a failure before any HTTP exchange, e.g. a null secret or HmacSHA256
			// being unavailable.
			throw new MaduroApiException(-1, ErrorResponse.builder().msg("Unable to sign request").build(), e);
		}

	}
}
