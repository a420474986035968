/*
 * Decides whether messages are deprocessed before fallback, and supplies the fallback agent.
 */
package com.sellalix.deseo.fallback;

public interface FallbackPolicy {
	boolean deprocessMessagesBeforeFallback();
	FallbackAgent agent();
}
