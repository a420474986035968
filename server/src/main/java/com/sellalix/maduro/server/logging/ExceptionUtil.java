/*
 * Renders a Throwable as a JSON object holding its class name, escaped message, an array of stack
 * frames and its cause. The cause is rendered the same way and nested inside.
 * stackTraceElementToString formats each frame, escapeJson escapes the message, and
 * collectionToDelimitedString joins the frames. Pretty mode only adds line breaks and tabs.
 */
package com.sellalix.maduro.server.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExceptionUtil {
	/**
	 * Follows the StackTraceElement.toString layout. Escape only wraps the result in double quotes
	 * so it can sit in a JSON array.
	 */
	public static String stackTraceElementToString(final StackTraceElement ste, boolean escape) {
		String str = ste.getClassName() + "." + ste.getMethodName();

		final String fileName = ste.getFileName();
		final int lineNumber = ste.getLineNumber();

		if (ste.isNativeMethod()) {
			str = str + "(Native Method)";
		} else if (fileName == null) {
			str = str + "(Unknown Source)";
		} else if (lineNumber >= 0) {
			str = str + "(" + fileName + ":" + lineNumber + ")";
		} else {
			str = str + "(" + fileName + ")";
		}

		return (!escape)? str : "\"" + str + "\"";
	}

	public static String toJsonString(final Throwable e) {
		// Defaults to the compact single-line form.
		return toJsonString(e, false);
	}

	public static String toJsonString(final Throwable e, boolean pretty) {
		final String delimiter = pretty? ",\n\t" : ",";
		// The pretty template's %n becomes the platform line separator, while the delimiter
		// between frames always uses \n.
		final String template = (pretty)?
				"{%n\t\"exception\":\"%s\",%n\t\"msg\":\"%s\",%n\t\"stack\":%s,%n\t\"cause\":%s}" :
				"{\"exception\":\"%s\",\"msg\":\"%s\",\"stack\":%s,\"cause\":%s}";

		final String clazz = e.getClass().getName();
		// A null message stays null and is printed as the text null inside the quotes.
		final String message = escapeJson(e.getLocalizedMessage());

		final List<String> stack = new ArrayList<>();
		for (StackTraceElement ste : e.getStackTrace()) {
			stack.add(stackTraceElementToString(ste, true));
		}
		String stackString = collectionToDelimitedString(stack, delimiter);
		// The join returns null for an empty stack, which is why this guard is needed to produce
		// "[]".
		stackString = "[" + (stackString == null ? "" : stackString) + "]";

		// A null cause is printed by %s as the literal null, giving JSON null.
		String cause = null;
		if (e.getCause() != null) {
			// Causes are rendered recursively with the same pretty setting, nesting one object per
			// level.
			cause = toJsonString(e.getCause(), pretty);
		}

		return String.format(template, clazz, message, stackString, cause);
	}

	static String escapeJson(final String s) {
		if (s == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	public static String collectionToDelimitedString(final Collection<?> collection,
													 final String delimiter) {
		// Returns null, not an empty string, for null or empty input, so callers must handle null.
		if (collection == null || collection.isEmpty()) {
			return null;
		} else {
			final StringBuilder sb = new StringBuilder();
			Iterator<?> it = collection.iterator();

			while(it.hasNext()) {
				sb.append(it.next());
				// The delimiter goes only between items; for example, a, b and c joined with ","
				// give a,b,c.
				if (it.hasNext()) {
					sb.append(delimiter);
				}
			}

			return sb.toString();
		}
	}
}
