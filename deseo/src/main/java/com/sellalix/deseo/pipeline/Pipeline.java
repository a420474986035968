package com.sellalix.deseo.pipeline;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.general.MaybeBrokenCloseable;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.observer.InternalDataContext;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.LiquidStage;
import com.sellalix.deseo.stage.ProxyStage;
import com.sellalix.deseo.stage.SolidStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instances of this interface are the configured pipelines.
 */
public interface Pipeline extends InternalDataContext, MaybeBrokenCloseable {
	/**
	 * Returns the output pipeline target. If it has been configured with a global destination, then that target is returned.
	 * Otherwise, the target of the last stage is returned.
	 * 
	 * @return The output pipeline target if there is any, or <code>null</code> otherwise.
	 */
	Target target();

	/**
	 * Returns the output file if there is any.
	 * 
	 * @return The output file if there is any, and <code>null</code> otherwise.
	 */
	File file();

	/**
	 * Returns the host name to use for this pipeline as configured. If a global destination has been configured,
	 * the corresponding host is returned. This method should no be used when dynamic configuration is in play. Use {@link #host(boolean)}
	 * instead.
	 * @return The host name to use for this pipeline as configured if remote. Otherwise, <code>null</code>. 
	 * @see #host(boolean)
	 */

	default String host() {
		// Passes true, so a dynamic configuration request is respected and, per host(boolean), the
		// result may be null; call host(false) to get the configured host regardless.
		return host(true);
	}

	/**
	 * Returns the port to use for this pipeline as configured. If a global destination has been configured, the corresponding port is returned.
	 * This method should no be used when dynamic configuration is in play. Use {@link #port(boolean)} instead.
	 * @return The port to use for this pipeline as configured if remote. Otherwise, <code>-1</code>. 
	 * @see #port(boolean)
	 */
	default int port() {
		// Passes true, so a dynamic configuration request is respected and, per port(boolean), the
		// result may be -1; call port(false) to get the configured port regardless.
		return port(true);
	}

	/**
	 * Returns the host name to use for this pipeline as configured. If a global destination has been configured,
	 * the corresponding host is returned.
	 * @param considerDynamicConfigurationRequest <code>true</code> when the storage configuration is respected.
	 * @return The host name to use for this pipeline as configured if dynamic configuration is not being requested or
	 * not enabled. Otherwise, <code>null</code>. 
	 * @see #port(boolean)
	 */

	String host(boolean considerDynamicConfigurationRequest);

	/**
	 * Returns the port to use for this pipeline as configured. If a global destination has been configured, the corresponding port is returned.
	 * When dynamic configuration is enabled and requested, the port could vary when a previous call is made to {@link #reinitialize()}.
	 * @param considerDynamicConfigurationRequest <code>true</code> when the storage configuration is respected.
	 * @return The port to use for this pipeline as configured if dynamic configuration is not being requested or
	 * not enabled. Otherwise, <code>-1</code>. 
	 * @see #host(boolean)
	 */
	int port(boolean considerDynamicConfigurationRequest);

	/**
	 * Determines whether the pipeline is initialized.
	 * 
	 * @return <code>true</code> if the pipeline is properly initialized, and <code>false</code> otherwise.
	 */
	boolean isInitialized();

	/**
	 * Returns the pipeline name. Each pipeline has a unique pipeline name.
	 * 
	 * @return The pipeline name.
	 */
	String name();

	/**
	 * Returns the full name. This is the name as it is in the configuration, which is not necessarily the &quot;visible&quot; name after
	 * flipping.
	 * 
	 * @see #flip()
	 * @return The full name.
	 */
	String fullName();

	/**
	 * Returns the pipeline ordinal, an integer assigned to each pipeline.
	 * 
	 * @return The pipeline ordinal.
	 */
	int ordinal();

	/**
	 * Initializes the pipeline stages.
	 * @throws IOException If something goes wrong during initialization.
	 */
	void initialize() throws IOException;

	/**
	 * Returns the pipeline's output {@link BufferStage}.
	 * 
	 * @return The pipeline's output {@link BufferStage}.
	 */
	BufferStage bufferStage();

	/**
	 * Returns whether this pipeline is elastic.
	 * 
	 * @return <code>true</code> if this pipeline is elastic, and <code>false</code> otherwise.
	 */

	boolean isElastic();

	/**
	 * Returns whether this pipeline does buffering.
	 * 
	 * @return <code>true</code> if this pipeline does buffering, and <code>false</code> otherwise.
	 */

	boolean doesBuffering();

	/**
	 * Returns the <i>proxy</i> stage of this pipeline.
	 *
	 * @return The <i>proxy</i> stage of this pipeline, if any. Otherwise, <code>null</code>.
	 */

	@Nullable
	ProxyStage proxyStage();

	/**
	 * Processes a byte buffer by the pipeline.
	 * 
	 * @param buffer The buffer containing the data to be processed.
	 * @param offset The offset in the buffer.
	 * @param count The number of bytes to be processed.
	 * @param mayBeAnyWay The byte array may end with an incomplete non-ASCII UTF-8 octet sequence.
	 * 
	 * @throws IOException if the output stream cannot be written.
	 * @throws InterruptedException If the operation is interrupted.
	 */
	void process(byte[] buffer, int offset, int count, boolean mayBeAnyWay) throws IOException, InterruptedException;

	/**
	 * Adds a solid stage to the pipeline.
	 * 
	 * @param stage The stage to be added.
	 */
	void addSolidStage(SolidStage stage);

	/**
	 * Adds a liquid stage to the pipeline.
	 * 
	 * @param stage The stage to be added.
	 */
	void addLiquidStage(LiquidStage stage);

	/**
	 * Returns the first stage of the pipeline.
	 * 
	 * @return The pipeline's first stage.
	 */
	SolidStage getFirst();

	/**
	 * Returns the last stage of the pipeline.
	 * 
	 * @return The pipeline's last stage.
	 */
	LiquidStage getLast();

	/**
	 * Returns the <code>index</code>th stage of the pipeline (the first stage has index 0).
	 * 
	 * @param index The index of the stage to return.
	 * @return The <code>index</code>th stage of the pipeline.
	 */
	Stage get(int index);

	/**
	 * Returns the number of stages of the pipeline.
	 * 
	 * @return The number of stages of the pipeline.
	 */
	int size();

	/**
	 * Returns whether the pipeline has stages, i.e., if its size is bigger than zero.
	 * 
	 * @return <code>true</code> if the pipeline is not empty; <code>false</code> otherwise.
	 */
	boolean isNotEmpty();

	/**
	 * Returns a stream built with the pipeline stages.
	 *
	 * @return A stream built with the pipeline stages.
	 */
	Stream<Stage> stream();

	/**
	 * Returns whether the pipeline contains a stage of a given class.
	 * 
	 * @param stc The stage class to be tested.
	 * @return <code>true</code> if the pipeline contains a stage of the class <code>stc</code> given.
	 */
	boolean containsStage(Class<? extends Stage> stc);

	/**
	 * Returns the first stage of this pipeline that is of a given class. If several have been configured of that class, it returns the first one in
	 * flow order.
	 * 
	 * @param stc The stage class to search for.
	 * @return The first stage of this pipeline that is of a given class.
	 */
	@Nullable
	Stage stage(Class<? extends Stage> stc);

	/**
	 * Returns the first stage of this pipeline that is of a given stage type. If several have been configured of that stage type, it returns the first one in
	 * flow order.
	 * 
	 * @param st The stage type to search for.
	 * @return The first stage of this pipeline that is of a given stage type.
	 */
	@Nullable
	Stage stageOfStageType(StageType st);

	/**
	 * Flips the pipeline, interchanging the input and output syslog IDs.
	 */
	void flip();

	/**
	 * Returns whether the pipeline has custom syslog header fields.
	 * 
	 * @return <code>true</code> if the pipeline has customized (<i>not default</i>) syslog header fields, <code>false</code> otherwise.
	 */

	boolean hasCustomSyslogHeaderFields();

	/**
	 * Sets custom syslog header values.
	 * 
	 * @param severity The syslog severity to set, or <code>null</code>.
	 * @param facility The syslog facility to set, or <code>null</code> to set the same facility as the input.
	 * @param tag The syslog tag to set, or <code>null</code> to set the same tag as the input.
	 * @param hostName The syslog host name to set, or <code>null</code> to set the same host name as the input.
	 * @param eventDate The syslog event date to set, or <code>null</code> to set the same event date as the input.
	 */
	void setCustomSyslogHeaderFields(@Nullable SyslogSeverity severity, @Nullable SyslogFacility facility, @Nullable String tag,
			@Nullable String hostName,
			@Nullable Long eventDate);

	/**
	 * Sets custom syslog header values.
	 * 
	 * @param severity The syslog severity to set, or <code>null</code>.
	 * @param facility The syslog facility to set, or <code>null</code> to set the same facility as the input.
	 * @param tag The syslog tag to set, or <code>null</code> to set the same tag as the input.
	 * @param hostName The syslog host name to set, or <code>null</code> to set the same host name as the input.
	 * @param eventDate The syslog event date to set, or <code>null</code> to set the same event date as the input.
	 * @param processId The message's process ID, if any. Otherwise, <code>null</code>.
	 * @param messageId The message's message ID, if any. Otherwise, <code>null</code>.
	 * @param structuredData The structured data in syslog format (following RFC 5424), if any.
	 * Otherwise, <code>null</code>.
	 */
	void setCustomSyslogHeaderFields(@Nullable SyslogSeverity severity, @Nullable SyslogFacility facility, @Nullable String tag,
			@Nullable String hostName,
			@Nullable Long eventDate,
			@Nullable String processId,
			@Nullable String messageId,
			@Nullable String structuredData);

	/**
	 * Resets custom header fields to the defaults, which is no new header at all.
	 */
	void resetCustomSyslogHeaderFields();

	/**
	 * Returns the <code>facility</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param facility The original facility, if any.
	 * @return The <code>facility</code>.
	 */
	SyslogFacility customFacilityOrValue(@Nullable SyslogFacility facility);

	/**
	 * Returns the <code>severity</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param severity The original severity, if any.
	 * @return The <code>severity</code>.
	 */
	SyslogSeverity customSeverityOrValue(@Nullable SyslogSeverity severity);

	/**
	 * Returns the <code>tag</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param tag The original tag, if any.
	 * @return The <code>tag</code>.
	 */
	String customTagOrValue(@Nullable String tag);

	/**
	 * Returns the <code>hostName</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param hostName The original hostName, if any.
	 * @return The <code>hostName</code>.
	 */
	String customHostNameOrValue(@Nullable String hostName);

	/**
	 * Returns the <code>eventDate</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param eventDate The original eventDate, if any.
	 * @return The <code>eventDate</code>.
	 */
	Long customEventDateOrValue(@Nullable Long eventDate);

	/**
	 * Returns the <code>processId</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param processId The original processId, if any.
	 * @return The <code>processId</code>.
	 */
	String customProcessIdOrValue(@Nullable String processId);

	/**
	 * Returns the <code>messageId</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param messageId The original messageId, if any.
	 * @return The <code>messageId</code>.
	 */
	String customMessageIdOrValue(@Nullable String messageId);

	/**
	 * Returns the <code>structuredData</code> if not <code>null</code> or the default otherwise, according to this pipeline custom header configuration.
	 * 
	 * @param structuredData The original structuredData, if any.
	 * @return The <code>structuredData</code>.
	 */
	String customStructuredDataOrValue(@Nullable String structuredData);

	/**
	 * Returns whether the pipeline is still valid.
	 * 
	 * @return <code>true</code> if the {@link Pipeline} is still valid, <code>false</code> otherwise.
	 */

	boolean isValid();

	/**
	 * Returns whether the pipeline can be reinitialized.
	 * 
	 * @return <code>true</code> if the {@link Pipeline} can be reinitialized, <code>false</code> otherwise.
	 */
	boolean canBeReinitialized();

	/**
	 * Reinitializes the pipeline.
	 * 
	 * @throws IOException when {@link #initialize()} does.
	 */

	void reinitialize() throws IOException;

	/**
	 * Returns an {@link Iterator} whose {@link Iterator#next() next()} method returns messages from this pipeline.
	 * 
	 * @return The {@link Iterator}.
	 */
	@Nonnull

	Iterator<SyslogMessage> iteratorOfMessages();

	/**
	 * Flushes any resource in use by this pipeline.
	 * 
	 * @throws IOException if writing the queue to its destination fails.
	 */
	void flush() throws IOException;

	/**
	 * Returns the last time this object was used.
	 * 
	 * @return The last time this object was used.
	 */

	long lastTimeUsed();

	/**
	 * Updates the time of last use. Calling this method is useful when a pipeline is used, even when there is nothing to write to it.
	 */
	void updateLastTimeUsed();

	/**
	 * Returns the last time this object was populated with new data.
	 * 
	 * @return The last time this object was populated with new data.
	 */

	long lastTimeActive();

	/**
	 * Updates the time of last activity.
	 */
	void updateLastTimeActive();

	/**
	 * Returns the last time this object was reinitialized.
	 * 
	 * @return The last time this object was reinitialized.
	 */
	long lastTimeReinitialized();

	/**
	 * Returns the pipeline statistics.
	 * 
	 * @return The pipeline statistics.
	 */
	@Nonnull
	PipelineStatistics statistics();

	/**
	 * Returns the pipeline output {@link InternalDataNotifier}.
	 * 
	 * @return The pipeline output {@link InternalDataNotifier}.
	 */
	@Nonnull
	InternalDataNotifier notifier();

	/**
	 * Tries to reverse the processing that this pipeline applies. It is useful when a pipeline has to re-process a message waiting to be sent.
	 * 
	 * @param msg The message to be &quot;deprocessed&quot;.
	 * 
	 * @return The &quot;deprocessed&quot; message, or <code>null</code> if this pipeline does not perform any processing.
	 */
	@Nullable
	SyslogMessage deprocess(SyslogMessage msg);

	/**
	 * Checks whether the pipeline output is closed.
	 * 
	 * @return <i>true</i> if this pipeline is closed, <i>false</i> otherwise.
	 */
	boolean isClosed();

	/**
	 * Includes the passed {@link PipelineObserver} to the notification chain for this pipeline.
	 * 
	 * @param observer The {@link PipelineObserver} to include.
	 */
	void addObserver(PipelineObserver observer);

	/**
	 * Returns information to be used while initializing the pipeline, mainly with logging purposes.
	 * 
	 * @return Information to be used while initializing the pipeline, mainly with logging purposes.
	 */
	@Nonnull
	String initializationInfo();

	/**
	 * Causes processing of stages to end and invokes their {@link Stage#close()} method.
	 */
	@Override
	void close() throws CouldNotCloseException;

	/**
	 * Causes processing of stages to end and invokes their {@link Stage#closeWhenBroken()} method.
	 */
	@Override
	void closeWhenBroken() throws CouldNotCloseException;
}
