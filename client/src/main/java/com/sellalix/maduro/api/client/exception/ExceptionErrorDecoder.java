/*
 * Turns a failed Feign response into a MaduroApiException that carries the HTTP status and an
 * ErrorResponse. A status of -1 or a 5xx status gets a generic message and is logged. A missing
 * body also gets the generic message. Otherwise the JSON body is read either in the older shape
 * nested under "error" or as an ErrorResponse directly.
 */
package com.sellalix.maduro.api.client.exception;

import com.sellalix.madurocom.exception.ErrorResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionErrorDecoder implements ErrorDecoder {

	private static final Logger log = LoggerFactory.getLogger(ExceptionErrorDecoder.class );

	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static final String OLD_ERROR_KEY = "error";

	@Override
	public Exception decode(String methodKey, Response response) {

		int status = response.status();
		try {
			ErrorResponse err;
			// Server-side failures are never parsed: Feign's own exception is logged and callers
			// see only the generic message, e.g. 503 maps to SERVER_ERROR here.
			if (status == -1 || StatusFamily.familyOf(status) == StatusFamily.SERVER_ERROR) {
				err = ErrorResponse.builder().msg("Error calling the API").build();
				Throwable cause = FeignException.errorStatus(methodKey, response);
				log.error(cause.getMessage(), cause);
			} else if (response.body() == null) {
				err = ErrorResponse.builder().msg("Error calling the API").build();
			} else {
				JsonNode rootNode = mapper.readValue(response.body().asReader(), JsonNode.class);
				// A top-level "error" object marks the older format, e.g.
				// {"error":{"code":7,"message":"x"}} becomes msg x with code 7; the shared mapper
				// ignores unknown fields.
				JsonNode oldErrorNode = rootNode.get(OLD_ERROR_KEY);
				if (oldErrorNode != null) {
					OldErrorResponse oerr = mapper.treeToValue(oldErrorNode, OldErrorResponse.class);
					err = ErrorResponse.builder().msg(oerr.getMessage()).code(oerr.getCode()).build();
				} else {
					err = mapper.treeToValue(rootNode, ErrorResponse.class);
				}
			}
			return new MaduroApiException(status, err);
		} catch (IOException e) {
			log.error("Error parsing API response", e);
			ErrorResponse err = ErrorResponse.builder().msg("Error parsing API response").build();
			return new MaduroApiException(status, err, e);
		}
	}

	private static class OldErrorResponse {

		private int code;
		private String message;

		public OldErrorResponse() {
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

	}

	private enum StatusFamily {
		INFORMATIONAL,
		SUCCESSFUL,
		REDIRECTION,
		CLIENT_ERROR,
		SERVER_ERROR,
		OTHER;

		public static StatusFamily familyOf(int statusCode) {
			// Integer division keeps the hundreds digit, e.g. 404 / 100 = 4 gives CLIENT_ERROR,
			// while -1 / 100 = 0 gives OTHER.
			switch (statusCode / 100) {
			case 1:
				return INFORMATIONAL;
			case 2:
				return SUCCESSFUL;
			case 3:
				return REDIRECTION;
			case 4:
				return CLIENT_ERROR;
			case 5:
				return SERVER_ERROR;
			default:
				return OTHER;
			}
		}
	}
}
