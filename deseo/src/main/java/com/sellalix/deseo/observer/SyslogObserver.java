package com.sellalix.deseo.observer;

import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.Closeable;
import java.util.Collections;
import java.util.Map;

/**
 * Observer of internal events and statistics.
 */
public interface SyslogObserver extends Closeable {
	/**
	 * Returns the minimum severity for which this observer is interested in {@link InternalEvent events}.
	 * 
	 * @return the minimum severity for which this observer is interested in {@link InternalEvent events}
	 */
	SyslogSeverity minimumSeverity();

	/**
	 * @return the number of seconds between successive calls of {@link #onStatistics(Statistics)}.
	 */
	int statisticsPeriod();

	/**
	 * Event to log.
	 * 
	 * @param severity The event's syslog severity.
	 * @param event The event to log.
	 */
	void onInternalEvent(SyslogSeverity severity, InternalEvent event);

	/**
	 * Statistics to log.
	 * 
	 * @param statistics The statistics to log.
	 */
	void onStatistics(Statistics statistics);

	/**
	* Returns an immutable map containing the presentation attributes of this observable. The base implementation's
	* returned map is empty.
	*
	* @return The presentation attributes of this object.
	*/
	default Map<String, String> presentationAttributes() {
		// Implementations override this to supply attributes; the default shares one immutable
		// empty map.
		return Collections.emptyMap();
	}
}
