package com.sellalix.deseo.internal.pipeline.reinitializer;

/**
 * Causes of pipeline reinitialization.
 *
 */
public enum ReinitializationCause {

	/**
	 * Caused by an I/O error.
	 */
	BECAUSE_OF_IO_ERROR,

	/**
	 * Caused by inactivity.
	 */
	BECAUSE_OF_INACTIVITY,

	/**
	 * Caused by periodicity.
	 */
	BECAUSE_OF_PERIODICITY,

}
