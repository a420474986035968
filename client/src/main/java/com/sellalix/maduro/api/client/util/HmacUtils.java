package com.sellalix.maduro.api.client.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Utils to create HMAC
 */
public class HmacUtils {

	public static final String HMAC_KEY_RESELLER_HEADER = "x-logtrust-reseller-apikey";

	public static final String HMAC_KEY_DOMAIN_HEADER = "x-logtrust-domain-apikey";

	public static final String HMAC_KEY_SECRET_HEADER = "x-logtrust-secret-key";

	public static final String HMAC_TIMESTAMP_HEADER = "x-logtrust-timestamp";

	public static final String HMAC_SIGNATURE = "x-logtrust-sign";

	private HmacUtils() {
	}

	/**
	 * Creates the HMAC signature
	 *
	 * @param apiKey    API Key
	 * @param apiSecret API secret
	 * @param timestamp Operation timestamp in millis
	 * @param content   HTTP request content
	 * @return HMAC signature
	 * @throws Exception If error while creating the hashing using the SHA 256 algorithm
	 */
	public static String createHmacSignature(String apiKey, String apiSecret, long timestamp, String content) throws Exception {

		String payload;
		// The payload is the key, then the body (empty if null), then the millis timestamp. For
		// example, key "k", body "{}" and ts 1000 give "k{}1000".
		payload = apiKey + (content != null ? content : "") + timestamp;

		Mac sha256HMAC = Mac.getInstance("HmacSHA256");
		// Secret and payload are turned into bytes with the platform default charset, so signer
		// and verifier must agree on those bytes.
		SecretKeySpec secretKey = new SecretKeySpec(apiSecret.getBytes(), "HmacSHA256");
		sha256HMAC.init(secretKey);

		// Lowercase hex of the 32-byte digest, giving 64 characters.
		return Hex.encodeHexString(sha256HMAC.doFinal(payload.getBytes()));

	}


}
