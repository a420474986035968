/*
 * Unchecked exception for failed API calls; both constructors copy cid, code, msg and context from
 * an ErrorResponse and store the HTTP status beside them, the second one also keeping a cause.
 */
package com.sellalix.maduro.api.client.exception;

import com.sellalix.madurocom.exception.ErrorResponse;

import java.util.Map;

/**
 * API exception
 */
public class MaduroApiException extends RuntimeException {

	private final int httpStatus;
	private final String cid;
	private final int code;
	private final String message;
	private final Map<String, Object> context;

	public MaduroApiException(int httpStatus, ErrorResponse err) {
		super();
		this.httpStatus = httpStatus;
		this.cid = err.getCid();
		this.code = err.getCode();
		this.message = err.getMsg();
		this.context = err.getContext();
	}

	public MaduroApiException(int httpStatus, ErrorResponse err, Throwable cause) {
		super(cause);
		this.httpStatus = httpStatus;
		this.cid = err.getCid();
		this.code = err.getCode();
		this.message = err.getMsg();
		this.context = err.getContext();
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getCid() {
		return cid;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public Map<String, Object> getContext() {
		return context;
	}

}
