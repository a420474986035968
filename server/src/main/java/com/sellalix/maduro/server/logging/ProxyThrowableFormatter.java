/*
 * Turns a Logback throwable proxy into text, either as a JSON object or as one plain line. The
 * JSON object holds the exception class, the escaped message, an array of stack frames and a
 * nested cause. Both forms recurse into the cause, so a chain of three throwables gives three
 * nested levels.
 */
package com.sellalix.maduro.server.logging;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class ProxyThrowableFormatter {
	/**
	 * Only the message is escaped before insertion; the stack slot takes an already-built JSON
	 * array and the cause slot a nested object or null.
	 */
	private static final String SINGLE_LINE = "{\"exception\":\"%s\",\"msg\":\"%s\",\"stack\":%s,\"cause\":%s}";
	private static final String PRETTY = "{%n\t\"exception\":\"%s\",%n\t\"msg\":\"%s\",%n\t\"stack\":%s,%n\t\"cause\":%s}";

	public enum Format {
		JSON_PRETTY, JSON_COMPACT, SINGLE_LINE
	};

	public static String toString(final IThrowableProxy tp, Format format) {
		// A null format throws NullPointerException from the switch itself.
		switch (format) {
			case JSON_PRETTY:
				return formatAsJson(tp, true);
			case JSON_COMPACT: {
				return formatAsJson(tp, false);
			}
			case SINGLE_LINE:
			default:
				return formatAsSimpleString(tp);
		}
	}

	private static String formatAsSimpleString(final IThrowableProxy tp) {
		StringBuilder sb = new StringBuilder();
		sb.append(tp.getClassName()).append(":").append(tp.getMessage());
		sb.append(", call stack: ");

		// Frames are separated only by the "~~ at " prefix, so the text stays on one line as long
		// as the messages hold no newlines.
		for (StackTraceElementProxy step : tp.getStackTraceElementProxyArray()) {
			sb.append("~~ at ").append(step.getSTEAsString());
		}

		if (tp.getCause() != null) {
			sb.append(", caused by: ");
			sb.append(formatAsSimpleString(tp.getCause()));
		}

		return sb.toString();
	}

	private static String formatAsJson(final IThrowableProxy tp, boolean pretty) {
		// In pretty output, each field and each stack frame sits on its own tab-indented line;
		// compact output joins frames with bare commas.
		final String format = (pretty)?  PRETTY : SINGLE_LINE;
		final String delimiter = pretty? ",\n\t" : ",";

		final String className = tp.getClassName();
		final String message = ExceptionUtil.escapeJson(tp.getMessage());

		final List<String> stack = new ArrayList<>();
		for (StackTraceElementProxy step : tp.getStackTraceElementProxyArray()) {
			StackTraceElement ste = step.getStackTraceElement();
			stack.add(ExceptionUtil.stackTraceElementToString(ste, true));
		}
		String stackStr = "[" + StringUtils.collectionToDelimitedString(stack, delimiter) + "]";

		// With no cause, %s formats null as the literal null, giving a valid JSON null for
		// "cause".
		String cause = null;
		if (tp.getCause() != null) {
			cause = formatAsJson(tp.getCause(), pretty);
		}

		return String.format(format, className, message, stackStr, cause);
	}
}
