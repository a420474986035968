/*
 * Feign contract for two requests that carry a testName query parameter: a GET and a JSON POST of
 * a raw string body, each decoded into a map.
 */
package com.sellalix.maduro.api.client.service;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Map;

/**
 * Simple anonymous requests.
 */
public interface HttpBinService {

	@RequestLine("GET /get?testName={testName}")
	Map<String, Object> getRequestInfo(@Param("testName") String testName);

	@RequestLine("POST /post?testName={testName}")
	@Headers("Content-Type: application/json")
	Map<String, Object> sendRequestInfo(@Param("testName") String testName, String body);
}
