package com.sellalix.deseo.observer;

import com.sellalix.deseo.pipeline.Pipeline;

import java.util.Locale;

/**
 * Class that embodies internal statistics for a {@link Pipeline}.
 *
 */
public class PipelineStatistics implements Statistics {

	/**
	 * Tag for PipelineStatistics objects:
	 * {@value com.sellalix.deseo.observer.PipelineStatistics#PIPELINE_STATS_TAG}
	 */
	public static final String PIPELINE_STATS_TAG = "syslog.deseo.stats.pipeline";
	/**
	 * Emitted as the first field of formattedMessage, ahead of the pipeline identifiers.
	 */
	private static final String PIPELINE_STATS_VERSION = "v1";

	/**
	 * The internal context of this object, i.e., the {@link Pipeline} that is the source of this statistics.
	 */
	protected final Pipeline pipeline;

	// Output-related data
	private int numberOfMessages;
	private int numberOfFilteredOutMessages;
	private long numberOfBytes;
	/**
	 * Peak for the current period, starting at the level current when the period began; only
	 * reported once diskUseWasUpdated is set.
	 */
	private float maxDiskUsePercentage = 0;
	/**
	 * Reported by maxDiskUsePercentage() until the first disk update of this period; set only by
	 * createOneOfMyType on the new object.
	 */
	private float inheritedMaxDiskUsePercentage = 0;
	private float currentDiskUsePercentage = 0;
	/**
	 * Chooses between this period's own peak and the inherited value; cleared by reset, set by
	 * updates, accumulation and finish.
	 */
	private boolean diskUseWasUpdated = false;
	private float maxMemoryUsePercentage = 0;
	/**
	 * Memory counterpart of inheritedMaxDiskUsePercentage, with the same lifecycle.
	 */
	private float inheritedMaxMemoryUsePercentage = 0;
	private float currentMemoryUsePercentage = 0;
	private boolean memoryUseWasUpdated = false;

	// Fallback-related data
	private int numberOfFallbackMessages;
	private long numberOfLostMessages;
	private int numberOfReinitializationsCausedByIOError;
	private int numberOfBreaks;

	// buffer statistics
	private long numberOfBufferedBytes;
	private int numberOfBufferedMessages;
	private int numberOfMemoryBufferedMessages;
	private int numberOfDiskBufferedMessages;

	/**
	 * Set only by finish(); reset() does not clear it.
	 */
	private boolean finished = false;

	/**
	 * Current levels are still 0 here, so reset() leaves both peaks at 0 and both update flags
	 * false.
	 */
	public PipelineStatistics(Pipeline pipeline) {
		this.pipeline = pipeline;
		reset();
	}

	/**
	 * Returns the number of messages consumed.
	 * 
	 * @return The number of messages consumed.
	 */
	public int numberOfMessages() {
		return numberOfMessages;
	}

	/**
	 * Returns the number of messages filtered out by this pipeline.
	 * 
	 * @return The number of messages filtered out by this pipeline.
	 */
	public int numberOfFilteredOutMessages() {
		return numberOfFilteredOutMessages;
	}

	/**
	 * Returns the number of bytes that the pipeline has consumed.
	 * 
	 * @return The number of bytes that the pipeline has consumed.
	 */
	public long numberOfBytes() {
		return numberOfBytes;
	}

	/**
	 * Returns the number of messages lost by the pipeline destination.
	 * 
	 * @return The number of messages lost by the pipeline destination.
	 */
	public long numberOfLostMessages() {
		return numberOfLostMessages;
	}

	/**
	 * Returns the highest percentage of disk use observed during this period. If the disk use was not updated during
	 * this period, the value inherited from the previous period is returned.
	 * 
	 * @return The highest percentage of disk use observed during this period.
	 */
	public float maxDiskUsePercentage() {
		return diskUseWasUpdated ? maxDiskUsePercentage : inheritedMaxDiskUsePercentage;
	}

	/**
	 * Returns the highest percentage of memory use, for this pipeline, observed during this period. If the memory use
	 * was not updated during this period, the value inherited from the previous period is returned.
	 * 
	 * @return The highest percentage of memory use, for this pipeline,
	 *         observed during this period.
	 */
	public float maxMemoryUsePercentage() {
		return memoryUseWasUpdated ? maxMemoryUsePercentage : inheritedMaxMemoryUsePercentage;
	}

	/**
	 * Returns the number of messages sent to the fallback if specified.
	 * 
	 * @return The number of messages sent to the fallback if specified.
	 */
	public int numberOfFallbackMessages() {
		return numberOfFallbackMessages;
	}

	/**
	 * Returns how many times the pipeline was reinitialized during the statistics period as a consequence of an I/O
	 * error.
	 * 
	 * @return How many times the pipeline was reinitialized during the statistics period as a consequence of an I/O
	 *         error.
	 */
	public int numberOfReinitializationsCausedByIOError() {
		return numberOfReinitializationsCausedByIOError;
	}

	/**
	 * Returns the number of times the pipeline was broken during the statistics period.
	 * 
	 * @return The number of times the pipeline was broken during the statistics period.
	 */
	public int numberOfBreaks() {
		return numberOfBreaks;
	}

	// Buffer statistics

	/**
	 * Returns the number of bytes that the pipeline has stored in buffers.
	 * 
	 * @return The number of bytes that the pipeline has stored in buffers.
	 */
	public long numberOfBufferedBytes() {
		return numberOfBufferedBytes;
	}

	/**
	 * Returns the number of messages that the pipeline has stored in buffers.
	 * 
	 * @return The number of messages that the pipeline has stored in buffers.
	 */
	public int numberOfBufferedMessages() {
		return numberOfBufferedMessages;
	}

	/**
	 * Returns the number of messages that the pipeline has stored in memory buffers.
	 * 
	 * @return The number of messages that the pipeline has stored in memory buffers.
	 */
	public int numberOfMemoryBufferedMessages() {
		return numberOfMemoryBufferedMessages;
	}

	/**
	 * Returns the number of messages that the pipeline has stored in disk buffers.
	 * 
	 * @return The number of messages that the pipeline has stored in disk buffers.
	 */
	public int numberOfDiskBufferedMessages() {
		return numberOfDiskBufferedMessages;
	}

	/**
	 * Resets the values of this statistics.
	 */
	public void reset() {
		numberOfMessages = 0;
		numberOfFilteredOutMessages = 0;
		numberOfBytes = 0;
		// The new period's peak starts at the last observed level rather than 0, so a later update
		// only raises it above that level.
		maxDiskUsePercentage = currentDiskUsePercentage;
		maxMemoryUsePercentage = currentMemoryUsePercentage;
		numberOfFallbackMessages = 0;
		numberOfLostMessages = 0;
		numberOfReinitializationsCausedByIOError = 0;
		numberOfBreaks = 0;
		numberOfBufferedBytes = 0;
		numberOfBufferedMessages = 0;
		numberOfMemoryBufferedMessages = 0;
		numberOfDiskBufferedMessages = 0;
		// Until the next update, the getters return the inherited values instead of these peaks.
		diskUseWasUpdated = false;
		memoryUseWasUpdated = false;
	}

	/**
	 * Increments the number of messages consumed by this pipeline.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfMessages(int increment) {
		numberOfMessages += increment;
	}

	/**
	 * Increments the number of messages filtered out by this pipeline.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfFilteredOutMessages(int increment) {
		numberOfFilteredOutMessages += increment;
	}

	/**
	 * Increments the number of bytes produced downstream.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfBytes(int increment) {
		// The int increment is widened into the long counter.
		numberOfBytes += increment;
	}

	/**
	 * Updates the disk buffer use percentage and the peek so far.
	 * 
	 * @param percentage The disk buffer use percentage.
	 */
	public void updateDiskUsePercentage(float percentage) {
		// Checked only when assertions are enabled; otherwise out-of-range values are stored
		// unchanged.
		assert (percentage >= 0f && percentage <= 100f);
		currentDiskUsePercentage = percentage;
		// The peak never decreases within a period; lower readings only change the current level.
		if (currentDiskUsePercentage > maxDiskUsePercentage) {
			maxDiskUsePercentage = currentDiskUsePercentage;
		}
		diskUseWasUpdated = true;
	}

	/**
	 * Updates the memory buffer use percentage and the peek so far.
	 * 
	 * @param percentage The memory buffer use percentage.
	 */
	public void updateMemoryUsePercentage(float percentage) {
		// Checked only when assertions are enabled; otherwise out-of-range values are stored
		// unchanged.
		assert (percentage >= 0f && percentage <= 100f);
		currentMemoryUsePercentage = percentage;
		if (currentMemoryUsePercentage > maxMemoryUsePercentage) {
			maxMemoryUsePercentage = currentMemoryUsePercentage;
		}
		memoryUseWasUpdated = true;
	}

	/**
	 * Increments the number of messages sent to the fallback if any.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfFallbackMessages(int increment) {
		numberOfFallbackMessages += increment;
	}

	/**
	 * Increments the number of messages lost after fallback.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfLostMessages(long increment) {
		numberOfLostMessages += increment;
	}

	/**
	 * Increments the number of times the pipeline was reinitialized because of an I/O error.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfReinitializationsCausedByIOError(int increment) {
		numberOfReinitializationsCausedByIOError += increment;
	}

	/**
	 * Increments the number of times the pipeline was broken.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfBreaks(int increment) {
		numberOfBreaks += increment;
	}

	/**
	 * Increments the number of bytes stored in buffers.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfBufferedBytes(long increment) {
		numberOfBufferedBytes += increment;
	}

	/**
	 * Increments the number of messages stored in buffers.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfBufferedMessages(int increment) {
		numberOfBufferedMessages += increment;
	}

	/**
	 * Increments the number of messages stored in memory buffers.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfMemoryBufferedMessages(int increment) {
		numberOfMemoryBufferedMessages += increment;
	}

	/**
	 * Increments the number of messages stored in disk buffers.
	 * 
	 * @param increment The increment for the counter.
	 */
	public void incrementNumberOfDiskBufferedMessages(int increment) {
		numberOfDiskBufferedMessages += increment;
	}

	/**
	 * Renders the statistics as a <code>|</code>-separated line.
	 * 
	 * @see com.sellalix.deseo.observer.Statistics#formattedMessage()
	 */
	@Override
	public String formattedMessage() {
		// Locale.US keeps '.' as the decimal separator whatever the default locale, e.g. 37.5 is
		// rendered as "37.50". Filtered-out messages, breaks, reinitializations and buffer
		// counters are not part of the line. A null identifier is joined as the text "null".
		return String.join("|", PIPELINE_STATS_VERSION, pipeline.clientId(), pipeline.syslogId(),
				pipeline.name(),
				Integer.toString(numberOfMessages),
				String.format(Locale.US, "%.2f", maxMemoryUsePercentage()),
				String.format(Locale.US, "%.2f", maxDiskUsePercentage()),
				Integer.toString(numberOfFallbackMessages),
				Long.toString(numberOfLostMessages),
				Long.toString(numberOfBytes));
	}

	@Override
	public String tag() {
		return PIPELINE_STATS_TAG;
	}

	@Override
	public InternalDataContext context() {
		return pipeline;
	}

	/**
	 * Creates a new statistics object for the same pipeline, inheriting the current buffer usage.
	 * 
	 */
	@Override
	public Statistics createOneOfMyType() {
		// The new object starts with zeroed counters. It inherits the current level, not the peak,
		// e.g. current 40 with peak 70 makes the next period report 40 until its own first update.
		var toReturn = new PipelineStatistics(pipeline);
		// We save the current buffer usage.
		toReturn.inheritedMaxDiskUsePercentage = diskUseWasUpdated ? currentDiskUsePercentage
				: inheritedMaxDiskUsePercentage;
		toReturn.inheritedMaxMemoryUsePercentage = memoryUseWasUpdated ? currentMemoryUsePercentage
				: inheritedMaxMemoryUsePercentage;
		return toReturn;
	}

	/**
	 * Sums up the counters of another {@link PipelineStatistics} and keeps the highest use percentages.
	 */
	@Override
	public Statistics accumulate(Statistics other) {
		// Any other Statistics type fails with AssertionError, which is an Error rather than an
		// Exception.
		if (other instanceof PipelineStatistics plOther) {
			numberOfMessages += plOther.numberOfMessages;
			numberOfFilteredOutMessages += plOther.numberOfFilteredOutMessages;
			numberOfBytes += plOther.numberOfBytes;
			numberOfFallbackMessages += plOther.numberOfFallbackMessages;
			numberOfLostMessages += plOther.numberOfLostMessages;
			numberOfReinitializationsCausedByIOError += plOther.numberOfReinitializationsCausedByIOError;
			numberOfBreaks += plOther.numberOfBreaks;
			numberOfBufferedBytes += plOther.numberOfBufferedBytes;
			numberOfBufferedMessages += plOther.numberOfBufferedMessages;
			numberOfMemoryBufferedMessages += plOther.numberOfMemoryBufferedMessages;
			numberOfDiskBufferedMessages += plOther.numberOfDiskBufferedMessages;

			// Only levels actually observed by the other object are merged; its inherited values
			// are ignored. The last updated object accumulated decides the current level, while
			// the peak keeps the highest of both.
			if (plOther.diskUseWasUpdated) {
				currentDiskUsePercentage = plOther.currentDiskUsePercentage;
				if (plOther.maxDiskUsePercentage > maxDiskUsePercentage) {
					maxDiskUsePercentage = plOther.maxDiskUsePercentage;
				}
				diskUseWasUpdated = true;
			}
			if (plOther.memoryUseWasUpdated) {
				currentMemoryUsePercentage = plOther.currentMemoryUsePercentage;
				if (plOther.maxMemoryUsePercentage > maxMemoryUsePercentage) {
					maxMemoryUsePercentage = plOther.maxMemoryUsePercentage;
				}
				memoryUseWasUpdated = true;
			}
		} else {
			// This should never happen.
			throw new AssertionError("Unexpected statistic type in PipelineStatistic::accumulate()");
		}
		// Returns this object, which has been mutated in place.
		return this;
	}

	@Override
	public void finish() {
		// Peaks are replaced by the current levels and both flags are set, so after finishing, the
		// getters and formattedMessage report the final level, e.g. peak 70 and current 40 gives
		// 40.
		maxDiskUsePercentage = currentDiskUsePercentage;
		maxMemoryUsePercentage = currentMemoryUsePercentage;
		memoryUseWasUpdated = true;
		diskUseWasUpdated = true;
		finished = true;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @see com.sellalix.deseo.observer.Statistics#accumulationKey()
	 */
	@Override
	public String accumulationKey() {
		// Pipeline names are unique, so only statistics of the same pipeline share this key.
		return pipeline.name();
	}
}
