/*
 * Holds the HTTP header names for HMAC-signed requests; AbstractHmacInterceptor sets the
 * timestamp, domain key and signature headers from here.
 */
package com.sellalix.maduro.api.client.etc;

/**
 * Constants required from clients
 */
public class ClientConstants {

	public static final String HMAC_KEY_RESELLER_HEADER = "x-logtrust-reseller-apikey";
	public static final String HMAC_KEY_DOMAIN_HEADER = "x-logtrust-domain-apikey";
	public static final String HMAC_TIMESTAMP_HEADER = "x-logtrust-timestamp";
	public static final String HMAC_SIGNATURE = "x-logtrust-sign";

}
