package com.sellalix.deseo.syslog;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.observer.InternalDataNotifierFactory;
import com.sellalix.deseo.internal.pipeline.PipelineProxy;
import com.sellalix.deseo.internal.pipeline.provider.PipelineProvider;
import com.sellalix.deseo.internal.pipeline.provider.PipelineProviderFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializerFactory;
import com.sellalix.deseo.internal.utils.InterruptionUtils;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Syslog client that sends messages to a destination.<br>
 * <br>
 * This is the main class for this library. Syslog clients can be
 * created using this class.<br>
 * <br>
 */
public class Syslog implements Closeable {

    /** Pipeline proxy */
    @Nonnull
    private final PipelineProxy pipelineProxy;

    /**
     * Kept as given for uri(); the parsed form exists only inside the constructor.
     */
    @Nonnull
    private final String uri;
    @Nonnull
    private final SyslogConfig config;

    /** Internal data notifier */
    @Nonnull
    private final InternalDataNotifier notifier;

    /** Boolean that indicates whether the current object has been closed */
    private boolean isClosed;

    /**
     * A null config means defaults are built in the three-argument constructor.
     */
    public Syslog(final String uri) {
        this(uri, null);
    }

    /**
     * Goes through the config builder, so a count below 1 may be raised to 1 there when auto-flush
     * is enabled.
     */
    public Syslog(final String uri, final int maxConcurrentClients) {
        this(uri, new SyslogConfig.SyslogConfigBuilder().withMaxConcurrentClients(maxConcurrentClients).build());
    }

    public Syslog(final String uri, @Nullable final SyslogConfig config) {
        if (uri == null) {
            throw new IllegalArgumentException("Tried to create a Syslog object from a null URI.");
        }
        this.uri = uri;
        // A non-null config is stored as the same object that config() later returns.
        this.config = Objects.isNull(config) ? new SyslogConfig.SyslogConfigBuilder().build() : config;
        isClosed = false;
        // Parsing happens before the notifier is created, so if it throws there is nothing to
        // release.
        final SyslogUri syslogUri = new SyslogUri(uri);
        notifier = InternalDataNotifierFactory.create(this.config);
        try {
            final PipelineReinitializer reinitializer;
            // With an elastic buffer stage, the reinitializer receives only the URI's target, not
            // the whole parsed URI.
            if (syslogUri.containsElasticBufferStage()) {
                reinitializer = PipelineReinitializerFactory.createForLiquidView(syslogUri.target(), notifier, this.config);
            } else {
                reinitializer = PipelineReinitializerFactory.create(syslogUri, notifier, this.config);
            }
            final PipelineProvider provider = PipelineProviderFactory.create(syslogUri, notifier, reinitializer, this.config);
            pipelineProxy = new PipelineProxy(provider, notifier, this.config);
        } catch (final Throwable t) {
            notifier.close(); // release the notifier if the pipeline could not be set up
            throw t;
        }
    }

    @Nonnull
    public String uri() {
        return uri;
    }

    @Nonnull
    public SyslogConfig config() {
        return config;
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param message The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final String message) throws CouldNotSendException {
        if (message == null) {
            throw new IllegalArgumentException("Tried to send a message from a null string.");
        }
        // Strings are always encoded as UTF-8 and sent as the full range 0 to length.
        final byte[] utf8 = message.getBytes(StandardCharsets.UTF_8);
        // false marks that no header fields were supplied. The overloads that take header fields
        // pass true even when every field is null.
        pipelineProxy.process(utf8, 0, utf8.length, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param message The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final String message,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate) throws CouldNotSendException {
        if (message == null) {
            throw new IllegalArgumentException("Tried to send a message from a null string.");
        }
        final byte[] utf8 = message.getBytes(StandardCharsets.UTF_8);
        pipelineProxy.process(utf8, 0, utf8.length, true, severity, facility, tag, hostName, eventDate, null, null, null);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param message The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final String message,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate,
                     @Nullable final String processId,
                     @Nullable final String messageId,
                     @Nullable final String structuredData) throws CouldNotSendException {
        if (message == null) {
            throw new IllegalArgumentException("Tried to send a message from a null string.");
        }
        final byte[] utf8 = message.getBytes(StandardCharsets.UTF_8);
        // processId, messageId and structuredData are passed only by these longest overloads; the
        // shorter ones pass null for them.
        pipelineProxy.process(utf8, 0, utf8.length, true, severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    /**
     * Sends the provided array of messages to Syslog.
     *
     * @param messages The message to be sent
     * @throws CouldNotSendException If any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final String[] messages) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send messages from a null list of strings.");
        }
        // Null elements are skipped, not rejected, and order is kept. An array of only nulls still
        // reaches the pipeline as an empty batch.
        final byte[][] utf8Reps = Arrays.stream(messages)
                .filter(Objects::nonNull)
                .map(m -> m.getBytes(StandardCharsets.UTF_8))
                .toArray(byte[][]::new);

        // The batch may have fewer entries than the input array because nulls were removed.
        pipelineProxy.process(utf8Reps, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Sends the provided array of messages to Syslog.
     *
     * @param messages The message to be sent
     * @throws CouldNotSendException If any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final String[] messages,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send messages from a null list of strings.");
        }
        final byte[][] utf8Reps = Arrays.stream(messages)
                .filter(Objects::nonNull)
                .map(m -> m.getBytes(StandardCharsets.UTF_8))
                .toArray(byte[][]::new);
        pipelineProxy.process(utf8Reps, true, severity, facility, tag, hostName, eventDate, null, null, null);
    }

    /**
     * Sends the provided array of messages to Syslog.
     *
     * @param messages The message to be sent
     * @throws CouldNotSendException If any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final String[] messages,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate,
                     @Nullable final String processId,
                     @Nullable final String messageId,
                     @Nullable final String structuredData) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send messages from a null list of strings.");
        }
        final byte[][] utf8Reps = Arrays.stream(messages)
                .filter(Objects::nonNull)
                .map(m -> m.getBytes(StandardCharsets.UTF_8))
                .toArray(byte[][]::new);

        pipelineProxy.process(utf8Reps, true, severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param bytes The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes) throws CouldNotSendException {
        if (bytes == null) {
            throw new IllegalArgumentException("Tried to send a message from a null byte array.");
        }
        // The caller's array is passed without copying, covering the range 0 to bytes.length.
        pipelineProxy.process(bytes, 0, bytes.length, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param bytes The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate) throws CouldNotSendException {
        if (bytes == null) {
            throw new IllegalArgumentException("Tried to send a message from a null byte array.");
        }
        pipelineProxy.process(bytes, 0, bytes.length, true, severity, facility, tag, hostName, eventDate, null, null, null);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param bytes The message to be sent
     * @throws CouldNotSendException If the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate,
                     @Nullable final String processId,
                     @Nullable final String messageId,
                     @Nullable final String structuredData) throws CouldNotSendException {
        if (bytes == null) {
            throw new IllegalArgumentException("Tried to send a message from a null byte array.");
        }
        pipelineProxy.process(bytes, 0, bytes.length, true, severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    /**
     * Sends the provided array of messages to Syslog.
     *
     * @param messages The message to be sent
     * @throws CouldNotSendException If any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final byte[][] messages) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send a message from a null array of messages.");
        }

        // Nulls are dropped into a new outer array, but the inner byte arrays are still the
        // caller's own objects.
        final byte[][] nonNullReps = Arrays.stream(messages).filter(Objects::nonNull).toArray(byte[][]::new);

        pipelineProxy.process(nonNullReps, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Sends the provided array of messages to Syslog.
     *
     * @param messages The message to be sent
     * @throws CouldNotSendException If any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final byte[][] messages,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send a message from a null array of messages.");
        }

        final byte[][] nonNullReps = Arrays.stream(messages).filter(Objects::nonNull).toArray(byte[][]::new);
        pipelineProxy.process(nonNullReps, true, severity, facility, tag, hostName, eventDate, null, null, null);
    }

    /**
     * @param messages the message to be sent
     * @throws CouldNotSendException if any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final byte[][] messages,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate,
                     @Nullable final String processId,
                     @Nullable final String messageId,
                     @Nullable final String structuredData) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send a message from a null array of messages.");
        }

        final byte[][] nonNullReps = Arrays.stream(messages).filter(Objects::nonNull).toArray(byte[][]::new);
        pipelineProxy.process(nonNullReps, true, severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    /**
     * @param bytes The message to be sent
     * @throws CouldNotSendException if the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes, final int off, final int len) throws CouldNotSendException {
        // The range is validated here so the pipeline never receives an out-of-bounds offset or
        // length.
        checkByteArray(bytes, off, len, "send a message");
        pipelineProxy.process(bytes, off, len, false, null, null, null, null, null, null, null, null);
    }

    /**
     * @param bytes The message to be sent
     * @throws CouldNotSendException if the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes,
                     final int off,
                     final int len,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate) throws CouldNotSendException {
        checkByteArray(bytes, off, len, "send a message");
        pipelineProxy.process(bytes, off, len, true, severity, facility, tag, hostName, eventDate, null, null, null);
    }

    /**
     * @param bytes The message to be sent
     * @throws CouldNotSendException if the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final byte[] bytes,
                     final int off,
                     final int len,
                     @Nullable final SyslogSeverity severity,
                     @Nullable final SyslogFacility facility,
                     @Nullable final String tag,
                     @Nullable final String hostName,
                     @Nullable final Long eventDate,
                     @Nullable final String processId,
                     @Nullable final String messageId,
                     @Nullable final String structuredData)
            throws CouldNotSendException {
        checkByteArray(bytes, off, len, "send a message");
        pipelineProxy.process(bytes, off, len, true, severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param message the message to be sent
     * @throws CouldNotSendException if the message could not be sent to
     *                               syslog after all the attempts
     */
    public void send(final SyslogMessage message) throws CouldNotSendException {
        if (message == null) {
            throw new IllegalArgumentException("Tried to send a message from a null SyslogMessage object.");
        }
        // Only the message reference is checked; its contents go to the pipeline as they are.
        pipelineProxy.process(message);
    }

    /**
     * Sends the provided message to Syslog.
     *
     * @param messages the message to be sent
     * @throws CouldNotSendException if any of the messages could not be sent to
     *                               syslog after all the attempts. Some of the messages may have been
     *                               delivered even if an exception is thrown.
     */
    public void send(final SyslogMessage[] messages) throws CouldNotSendException {
        if (messages == null) {
            throw new IllegalArgumentException("Tried to send messages from a null list of SyslogMessage objects.");
        }
        // Unlike the string and byte batch overloads, null elements are not filtered out here.
        pipelineProxy.process(messages);
    }

    /**
     * Delegates to the pipeline and may throw CouldNotSendException.
     */
    public void flush() throws CouldNotSendException {
        pipelineProxy.flush();
    }

    @Override
    public synchronized void close() throws CouldNotCloseException, CouldNotSendException {
        // The flag is set before closing, so a later call does nothing even if this close throws.
        if (!isClosed) {
            isClosed = true;
            // Runs through InterruptionUtils.callUninterrupted, declaring the two checked
            // exception types the close may raise.
            InterruptionUtils.callUninterrupted(() -> {
                try {
                    pipelineProxy.close();
                } finally {
                    notifier.close();
                }
                return null;
            }, CouldNotCloseException.class, CouldNotSendException.class);
        }
    }

    /**
     * Synchronized like close(), so a close completed on another thread is seen here.
     */
    public synchronized boolean isClosed() {
        return isClosed;
    }

    private void checkByteArray(final byte[] bytes, final int off, final int len, String action) {
        if (bytes == null) {
            throw new IllegalArgumentException(String.format("Tried to %s from a null byte array.", action));
        }
        // Subtracting instead of adding avoids int overflow. off + len could wrap negative, but
        // bytes.length - off cannot once off >= 0. For a length of 8: off 5, len 3 passes; off 5,
        // len 4 fails; off 9, len 0 fails; off 8, len 0 passes as an empty range.
        if (off < 0 || len < 0 || len > bytes.length - off) {
            throw new IllegalArgumentException(String.format("Tried to %s from incorrect byte array offset or length values.", action));
        }
    }

    /**
     * Concrete builder that fixes the generic self type, so users chain calls without casts.
     */
    public static class SyslogBuilder extends BaseSyslogBuilder<SyslogBuilder> {

        public SyslogBuilder(final String host, final int port) {
            super(host, port);
        }

        /**
         * The File is converted to a Path, so a null file fails with NullPointerException before
         * the builder is set up.
         */
        public SyslogBuilder(final File file) {
            super(file.toPath());
        }

        public SyslogBuilder(final Path path) {
            super(path);
        }
    }

}
