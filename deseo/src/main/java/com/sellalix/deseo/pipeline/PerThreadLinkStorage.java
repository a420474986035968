package com.sellalix.deseo.pipeline;

/**
 * Indicates how the links established between threads and links in a per-thread pipeline
 * are stored.
 * 
 *
 * @see com.sellalix.deseo.pipeline.MultiplePipelinePolicy
 */
public enum PerThreadLinkStorage {
	/**
	 * Links are kept either in a concurrent hash map or in thread-local storage.
	 */
	CONCURRENT_HASHMAP, THREADLOCAL;
}
