/*
 * Sends syslog messages through pipelines borrowed from a PipelineProvider, whether they arrive as
 * a byte range, an array of byte arrays, SyslogMessage objects or an iterator. Each
 * acquirePipelineAndProcess overload returns a ProcessResult holding the failure cause, the
 * messages that were not sent and the messages over maxMessageSize. handleFirstLevelResult then
 * applies the PipelineConsumptionPolicy: CONSUME_ALL retries leftovers on further pipelines in
 * processRemaining, and the other policies throw CouldNotSendException at once. When configured, a
 * background AutomaticFlusher shares the provider and the volatile closed flag with caller
 * threads, flushing idle pipelines until close() stops it and then closes the provider.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.general.FlattenedIterator;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.provider.PipelineProvider;
import com.sellalix.deseo.internal.utils.ExecutorServiceShutter;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PipelineProxy implements Closeable {

    /**
     * Message of the IllegalStateException used by the single-pipeline policies when an
     * IOException happened and the provider reports it can hand out no more pipelines.
     */
    public static final String PROVIDER_EXHAUSTED_OR_CLOSED = "The pipeline provider is exhausted or closed";

    private final PipelineProvider pipelineProvider;

    private final InternalDataNotifier notifier;

    // These two next fields are non-final because they will be set by the
    // constructor if necessary according to the configuration and mode of operation.
    private ScheduledExecutorService flusherExecutor = null;

    /**
     * Handle of the single AutomaticFlusher run; the task loops internally rather than being
     * rescheduled, and close() reads this future to obtain any CouldNotSendException the task
     * ended with.
     */
    private ScheduledFuture<Void> flusherFuture = null;

    /**
     * The field must be volatile because it will be accessed from both the external
     * threads, and from the thread executing the {@link AutomaticFlusher} task.
     */
    private volatile boolean closed = false;

    /**
     * Zero-length payload used to trigger a flush; unsent-message collection skips zero-length
     * entries, so a failed flush never shows up as an unsent message.
     */
    private final byte[] emptyMessage = new byte[0];

    /**
     * Idle time after which the flusher flushes a pipeline, and also the delay before the flusher
     * first runs; zero or less disables the flusher.
     */
    private final int autoFlushMaxTimeMillis;

    /**
     * Sleep between flusher passes; close() gives the flusher this much time plus 100 ms to stop.
     */
    private final int autoFlushWaitMillis;

    /**
     * Decides whether messages left over after one pipeline fails are retried on other pipelines
     * or reported at once.
     */
    private final PipelineConsumptionPolicy pipelineConsumptionPolicy;

    /**
     * The max number of octets that a Syslog message can contain.
     */
    private final int maxMessageSize;

    /**
     * Reads all limits from the config once. The flusher thread is started only when auto-flushing
     * has a positive time and the provider reports buffering pipelines, so otherwise
     * flusherExecutor and flusherFuture stay null and close() skips them.
     */
    public PipelineProxy(PipelineProvider pipelineProvider, InternalDataNotifier notifier,
                         SyslogConfig config) {
        this.pipelineProvider = pipelineProvider;
        this.notifier = notifier;
        autoFlushWaitMillis = config.autoFlushWaitMillis();
        autoFlushMaxTimeMillis = config.autoFlushMaxTimeMillis();
        pipelineConsumptionPolicy = config.pipelineConsumptionPolicy();
        maxMessageSize = config.maxMessageSize();

        if (autoFlushMaxTimeMillis > 0 && pipelineProvider.providesBufferingPipelines()) {
            flusherExecutor = Executors.newScheduledThreadPool(1);
            flusherFuture = flusherExecutor.schedule(new AutomaticFlusher(),
                    autoFlushMaxTimeMillis, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Raw-bytes entry point with no custom header fields; it is the same as the full overload with
     * custom set to false.
     */
    public void process(byte[] b, int off, int len) throws CouldNotSendException {
        this.process(b, off, len, false, null, null, null, null, null, null, null, null);
    }

    /**
     * A payload longer than maxMessageSize never reaches a pipeline: with a limit of 1024 and len
     * 2000 it is wrapped as a too-long message, and handleFirstLevelResult throws
     * CouldNotSendException with an IllegalArgumentException. A length equal to the limit is still
     * sent. An IllegalStateException raised while acquiring or using a pipeline is rethrown as
     * CouldNotSendException carrying this message.
     */
    public void process(byte[] b, int off, int len, boolean custom, @Nullable SyslogSeverity sev,
                        @Nullable SyslogFacility fac, @Nullable String tag,
                        @Nullable String hn, @Nullable Long ed, @Nullable String pid,
                        @Nullable String mid, @Nullable String sd) throws CouldNotSendException {
        ProcessResult r;
        try {
            if (len <= maxMessageSize) {
                r = acquirePipelineAndProcess(b, off, len, custom, sev, fac, tag, hn, ed, pid, mid, sd);
            }
            else {
                r = new ProcessResult().withTooLong(
                        toSyslogMessage(b, off, len, custom, sev, fac, tag, hn, ed, pid, mid, sd));
            }
        } catch (IllegalStateException ise) {
            throw new CouldNotSendException(
                    toSyslogMessage(b, off, len, custom, sev, fac, tag, hn, ed, pid, mid, sd), ise);
        }
        // Converts leftover or too-long messages into the policy-specific outcome, throwing if
        // anything was not sent.
        handleFirstLevelResult(r);
    }

    /**
     * Header fields are forwarded only when the message carries custom ones; otherwise all eight
     * are passed as null with custom false.
     */
    public void process(SyslogMessage m) throws CouldNotSendException {
        if (m.hasCustomSyslogHeaderFields()) {
            this.process(m.contents(), m.offset(), m.size(),
                    true, m.severity(), m.facility(), m.tag(), m.hostname(),
                    m.eventDate(), m.processId(), m.messageId(),
                    m.structuredData());
        }
        else {
            this.process(m.contents(), m.offset(), m.size(),
                    false, null, null, null, null,
                    null, null, null, null);
        }
    }

    public void process(byte[][] messages) throws CouldNotSendException {
        process(messages, false, null, null, null,
                null, null, null, null, null);
    }

    /**
     * One set of header fields applies to every entry of the batch, since it is set once on the
     * pipeline before the loop. Sizes are checked per entry inside acquirePipelineAndProcess, so
     * one oversized entry does not stop the others.
     */
    public void process(byte[][] messages, boolean custom, @Nullable SyslogSeverity sev,
                        @Nullable SyslogFacility fac, @Nullable String tag,
                        @Nullable String hn, @Nullable Long ed, @Nullable String pid,
                        @Nullable String mid, @Nullable String sd) throws CouldNotSendException {
        ProcessResult res;

        try {
            res = acquirePipelineAndProcess(messages, custom, sev, fac, tag, hn, ed, pid, mid, sd);
        } catch (IllegalStateException ise) {
            // Every entry of the batch is listed in the exception, converted lazily with the same
            // header fields.
            throw new CouldNotSendException(
                    toSyslogMessages(messages, custom, sev, fac, tag, hn, ed, pid, mid, sd), ise);
        }
        handleFirstLevelResult(res);
    }

    /**
     * Each message carries its own header fields, which the matching overload applies one by one.
     */
    public void process(SyslogMessage[] messages) throws CouldNotSendException {
        ProcessResult res;

        try {
            res = acquirePipelineAndProcess(messages);
        } catch (IllegalStateException ise) {
            // As with the byte batch, the whole array is listed in the exception.
            throw new CouldNotSendException(Arrays.asList(messages).iterator(), ise);
        }
        handleFirstLevelResult(res);
    }

    /**
     * Used by the flusher after a broken pipeline gave back its buffered messages; there is no
     * policy check, so leftovers are always retried through processRemaining.
     */
    protected void processFromAutomaticFlusher(Iterator<SyslogMessage> messages)
                                                            throws CouldNotSendException {
        ProcessResult res;
        try {
            res = acquirePipelineAndProcess(messages);
        } catch (IllegalStateException ise) {
            throw new CouldNotSendException(messages, ise);
        }

        // If some messages were left unprocessed, we will process the remaining
        // messages regardless of the pipeline consumption policy.
        if (res.notProcessed.hasNext()) {
            processRemaining(res);
        }
    }

    /**
     * Retries leftovers on successive pipelines until none remain, recording each failed round's
     * IOException and collecting too-long messages along the way. The interrupt check comes before
     * the cast to IOException: when a round ended in InterruptedException, the interrupt flag was
     * restored, so the loop throws here before reaching the cast. Thread.interrupted() also clears
     * the flag, and the exception carries a new InterruptedException instead.
     */
    protected void processRemaining(ProcessResult original) throws CouldNotSendException {
        List<IOException> pipelineErrors = new ArrayList<>();
        Iterator<SyslogMessage> tooLongMsgs = ProcessResult.NO_MSGS;
        ProcessResult res = original;

        do {
            if (Thread.interrupted()) {
                CouldNotSendException cnse = new CouldNotSendException(
                        res.notProcessed, pipelineErrors, new InterruptedException());

                if (tooLongMsgs.hasNext()) {
                    cnse.addMessages(tooLongMsgs);
                }
                throw cnse;
            }

            // Only rounds that left messages unsent keep looping, and each such result has a
            // cause, so this branch records one IOException per failed round.
            if (!res.isSuccessful()) {
                assert (res.cause instanceof IOException);
                pipelineErrors.add((IOException) res.cause);
            }

            try {
                res = acquirePipelineAndProcess(res.notProcessed);
            } catch (IllegalStateException ise) {
                CouldNotSendException cnse = new CouldNotSendException(res.notProcessed, pipelineErrors, ise);
                if (tooLongMsgs.hasNext()) {
                    cnse.addMessages(tooLongMsgs);
                }
                throw cnse;
            }

            if (res.tooLong.hasNext()) {
                // Chains the earlier too-long messages with this round's, keeping them in the
                // order they were found.
                tooLongMsgs = new FlattenedIterator<>(List.of(tooLongMsgs, res.tooLong));
            }

        } while(res.notProcessed.hasNext());

        // Too-long messages are reported only after every other message has been sent, so the size
        // error does not stop the retries.
        if (tooLongMsgs.hasNext()) {
            throw new CouldNotSendException(tooLongMsgs, new IllegalArgumentException(
                    "At least one message was longer than the configured maximum size"));
        }
    }

    /**
     * Sends the zero-length payload through one acquired pipeline; it passes the size check for
     * any non-negative maxMessageSize.
     */
    public void flush() throws CouldNotSendException {
        process(emptyMessage, 0, 0, false, null, null, null,
                null, null, null, null, null);
    }

    /**
     * Synchronized and guarded by closed, so a second call does nothing. Setting closed first
     * makes the flusher loop exit at its next check. If both steps fail, the flushing exception is
     * attached to the closing exception and only the closing exception is thrown.
     */
    @Override
    public synchronized void close() throws CouldNotCloseException, CouldNotSendException {
        if (!closed) {
            closed = true;

            // We first try to take care of the flushing service because if
            // we successfully close the pipeline provider before, the autoflusher
            // could fail to flush, thus generating an unnecessary error.
            CouldNotSendException flushingException = shutdownFlushingService();

            CouldNotCloseException closingException = closePipelineProvider();

            // The processing exception may be incomplete by itself and thus we
            // must modify it instead of throwing it outright if there were other
            // exceptions caught too.
            if (closingException != null) {
                if (flushingException != null) {
                    closingException.add(flushingException);
                }
                throw closingException;
            }
            else if (flushingException != null) {
                throw flushingException;
            }
        }
    }

    @Nullable
    private CouldNotCloseException closePipelineProvider() {
        try {
            pipelineProvider.close();
            return null;
        } catch (CouldNotCloseException cnce) {
            return cnce;
        }
    }

    /**
     * Returns the CouldNotSendException the flusher ended with, or null when there was no flusher
     * or no such exception. The shutter is given autoFlushWaitMillis + 100 ms, for example 600 ms
     * for a 500 ms wait, and the future is read only when it returns zero or less.
     */
    @Nullable
    private CouldNotSendException shutdownFlushingService() {
        if (flusherExecutor == null) {
            return null;
        }
        long restingDelay = ExecutorServiceShutter.shutdownSchedulerExecutorService(
                flusherExecutor, flusherFuture, autoFlushWaitMillis + 100L);
        try {
            if (restingDelay <= 0) {
                flusherFuture.get();
            }
        } catch (InterruptedException ie) {
            // The interrupt status is restored and no flushing exception is reported.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
            // The cause of the execution exception should be one caught while
            // flushing pipelines, if any.
            if (ee.getCause() instanceof CouldNotSendException) {
                return (CouldNotSendException) ee.getCause();
            }
            else {
                // AutomaticFlusher.call declares only CouldNotSendException, so any other cause is
                // treated as an impossible state.
                throw new AssertionError("Unexpected exception type thrown from within " +
                        "the automatic flushing service.", ee.getCause());
            }
        }
        return null;
    }

    /**
     * Acquires one pipeline, sets the shared header fields, initializes it if needed and sends
     * each entry that fits. On IOException at index i the result lists the broken pipeline's
     * buffered messages first, then entries from i onward without empty arrays. Those later
     * entries are not size-checked here; the iterator overload checks them again on retry.
     */
    private ProcessResult acquirePipelineAndProcess(byte[][] msgs, boolean custom,
                                                     @Nullable SyslogSeverity sev,
                                                     @Nullable SyslogFacility fac,
                                                     @Nullable String tag,
                                                     @Nullable String hn, @Nullable Long ed,
                                                     @Nullable String pid,
                                                     @Nullable String mid,
                                                     @Nullable String sd) {
        List<SyslogMessage> tooLongMsgs = null;
        Pipeline pl;
        try {
            pl = pipelineProvider.acquirePipeline();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // Nothing was sent yet, so every non-empty entry from index 0 is returned with the
            // InterruptedException, and the interrupt flag stays set.
            return new ProcessResult().withCause(ie).withNotProcessed(
                    filterEmptyMessagesFromPos(msgs, 0, custom, sev, fac, tag, hn, ed, pid, mid, sd));
        }

        if (custom) {
            pl.setCustomSyslogHeaderFields(sev, fac, tag, hn, ed, pid, mid, sd);
        }

        // i lives outside the try so the catch blocks know where to resume: with five entries and
        // a failure at index 2, entries 2, 3 and 4 are returned, including the one that failed.
        int i = 0;
        try {
            if (!pl.isInitialized()) {
                initialize(pl);
            }

            for (i = 0; i < msgs.length; i++) {
                byte[] msg = msgs[i];
                if (msg.length <= maxMessageSize) {
                    pl.process(msg, 0, msg.length, true);
                }
                else {
                    if (tooLongMsgs == null) {
                        tooLongMsgs = new ArrayList<>();
                    }
                    tooLongMsgs.add(toSyslogMessage(msg, custom, sev, fac, tag, hn, ed, pid, mid, sd));
                }

            }
        } catch (IOException ioe) {
            Iterator<SyslogMessage> inPl = releaseBrokenPipeline(pipelineProvider, pl, ioe);
            return new ProcessResult().withCause(ioe).withNotProcessed(inPl).withNotProcessed(
                    filterEmptyMessagesFromPos(msgs, i, custom, sev, fac, tag, hn, ed, pid, mid, sd))
                    .withTooLong(tooLongMsgs);

        } catch (InterruptedException ie) {
            // The pipeline is released normally, not as broken, and the interrupt flag is set
            // again after the release.
            releasePipelineRegardlessInterruption(pl, true);
            return new ProcessResult().withCause(ie).withNotProcessed(
                    filterEmptyMessagesFromPos(msgs, i, custom, sev, fac, tag, hn, ed, pid, mid, sd))
                    .withTooLong(tooLongMsgs);
        }
        // Statistics are published and headers cleared before returning; a batch with only
        // oversized entries still returns a non-OK result.
        releasePipelineRegardlessInterruption(pl, false);
        if (tooLongMsgs != null) {
            return new ProcessResult().withTooLong(tooLongMsgs.iterator());
        }
        return ProcessResult.OK;
    }

    /**
     * Same flow as the byte batch, but headers are reset before every message so one message's
     * custom fields never carry over to the next.
     */
    private ProcessResult acquirePipelineAndProcess(SyslogMessage[] messages) {
        List<SyslogMessage> tooLongMsgs = null;
        Pipeline pl;
        int i;
        try {
            pl = pipelineProvider.acquirePipeline();
            // Assigning i here makes it definitely assigned in the later catch blocks, since the
            // acquisition catch always returns.
            i = 0;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return new ProcessResult().withCause(ie).withNotProcessed(
                    filterEmptyMessagesFromPos(messages, 0));
        }

        try {
            if (!pl.isInitialized()) {
                initialize(pl);
            }

            for (i = 0; i < messages.length; i++) {
                SyslogMessage msg = messages[i];

                if (msg.size() <= maxMessageSize) {
                    pl.resetCustomSyslogHeaderFields();
                    if (msg.hasCustomSyslogHeaderFields()) {
                        pl.setCustomSyslogHeaderFields(msg.severity(), msg.facility(), msg.tag(),
                                msg.hostname(), msg.eventDate(), msg.processId(), msg.messageId(),
                                msg.structuredData());
                    }
                    pl.process(msg.contents(), msg.offset(), msg.size(), true);
                }
                else {
                    if (tooLongMsgs == null) {
                        tooLongMsgs = new ArrayList<>();
                    }
                    tooLongMsgs.add(msg);
                }
            }
        } catch (IOException ioe) {
            Iterator<SyslogMessage> inPl = releaseBrokenPipeline(pipelineProvider, pl, ioe);
            return new ProcessResult().withCause(ioe).withNotProcessed(inPl).withNotProcessed(
                    filterEmptyMessagesFromPos(messages, i)).withTooLong(tooLongMsgs);

        } catch (InterruptedException ie) {
            releasePipelineRegardlessInterruption(pl, true);
            return new ProcessResult().withCause(ie).withNotProcessed(
                    filterEmptyMessagesFromPos(messages, i)).withTooLong(tooLongMsgs);
        }
        releasePipelineRegardlessInterruption(pl, false);
        if (tooLongMsgs != null) {
            return new ProcessResult().withTooLong(tooLongMsgs.iterator());
        }
        return ProcessResult.OK;
    }

    /**
     * Iterator variant used for retries. An initialization failure is handled separately so the
     * untouched iterator is returned whole. Empty messages are not filtered here, and every
     * message gets the size check again.
     */
    private ProcessResult acquirePipelineAndProcess(Iterator<SyslogMessage> it) {

        List<SyslogMessage> tooLongMsgs = null;

        Pipeline pl;
        try {
            pl = pipelineProvider.acquirePipeline();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return new ProcessResult().withCause(ie).withNotProcessed(it);
        }

        try {
            if (!pl.isInitialized()) {
                initialize(pl);
            }
        } catch (IOException ioe) {
            Iterator<SyslogMessage> inPl = releaseBrokenPipeline(pipelineProvider, pl, ioe);
            return new ProcessResult().withCause(ioe).withNotProcessed(inPl).withNotProcessed(it);
        }

        // Holds the message being handled so that, on failure, setIteratorHead can put it back in
        // front of the unread part of the iterator.
        SyslogMessage msg = null;
        try {
            while(it.hasNext()) {
                pl.resetCustomSyslogHeaderFields();
                msg = it.next();
                if (msg.size() <= maxMessageSize) {
                    if (msg.hasCustomSyslogHeaderFields()) {
                        pl.setCustomSyslogHeaderFields(msg.severity(), msg.facility(), msg.tag(),
                                msg.hostname(), msg.eventDate(), msg.processId(), msg.messageId(),
                                msg.structuredData());
                    }
                    pl.process(msg.contents(), msg.offset(), msg.size(), true);
                }
                else {
                    if (tooLongMsgs == null) {
                        tooLongMsgs = new ArrayList<>();
                    }
                    tooLongMsgs.add(msg);
                }

            }
        } catch (IOException ioe) {
            Iterator<SyslogMessage> inPl = releaseBrokenPipeline(pipelineProvider, pl, ioe);
            return new ProcessResult().withCause(ioe).withNotProcessed(inPl)
                    .withNotProcessed(setIteratorHead(msg, it))
                    .withTooLong(tooLongMsgs);
        } catch (InterruptedException ie) {
            releasePipelineRegardlessInterruption(pl, true);
            return new ProcessResult().withCause(ie).withNotProcessed(setIteratorHead(msg, it))
                    .withTooLong(tooLongMsgs);
        }

        releasePipelineRegardlessInterruption(pl, false);
        if (tooLongMsgs != null) {
            return new ProcessResult().withTooLong(tooLongMsgs.iterator());
        }
        return ProcessResult.OK;
    }

    /**
     * Single-message path; the caller has already checked the size. Custom header fields are set
     * after initialization and are cleared when the pipeline is released.
     */
    private ProcessResult acquirePipelineAndProcess(byte[] b, int off, int len, boolean custom,
                                                    @Nullable SyslogSeverity sev,
                                                    @Nullable SyslogFacility fac, @Nullable String tag,
                                                    @Nullable String hn, @Nullable Long ed,
                                                    @Nullable String pid, @Nullable String mid,
                                                    @Nullable String sd) {

        Pipeline pl;

        try {
            pl = pipelineProvider.acquirePipeline();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // A zero-length payload, as from flush(), gives a cause with no unsent messages.
            // handleFirstLevelResult acts only on unsent messages, so an interrupted flush returns
            // quietly with the interrupt flag set.
            if (len > 0) {
                Iterator<SyslogMessage> given = toSyslogMessage(b, off, len, custom, sev, fac, tag,
                        hn, ed, pid, mid, sd);
                return new ProcessResult().withCause(ie).withNotProcessed(given);
            }
            return new ProcessResult().withCause(ie);
        }
        try {
            if (!pl.isInitialized()) {
                initialize(pl);
            }

            if (custom) {
                pl.setCustomSyslogHeaderFields(sev, fac, tag, hn, ed, pid, mid, sd);
            }
            pl.process(b, off, len, true);

        } catch (IOException ioe) {
            // The broken pipeline's buffered messages come before the message being sent, keeping
            // their original order for the retry.
            Iterator<SyslogMessage> inPl = releaseBrokenPipeline(pipelineProvider, pl, ioe);
            if (len > 0) {
                Iterator<SyslogMessage> given = toSyslogMessage(b, off, len, custom, sev, fac, tag,
                        hn, ed, pid, mid, sd);
                return new ProcessResult().withCause(ioe).withNotProcessed(inPl).withNotProcessed(given);
            }
            return new ProcessResult().withCause(ioe).withNotProcessed(inPl);
        } catch (InterruptedException ie) {
            releasePipelineRegardlessInterruption(pl, true);
            if (len > 0) {
                Iterator<SyslogMessage> given = toSyslogMessage(b, off, len, custom, sev, fac, tag,
                        hn, ed, pid, mid, sd);
                return new ProcessResult().withCause(ie).withNotProcessed(given);
            }
            return new ProcessResult().withCause(ie);
        }

        releasePipelineRegardlessInterruption(pl,  false);
        return ProcessResult.OK;
    }

    /**
     * Publishes the pipeline's statistics, resets them, clears its custom headers and hands it
     * back to the provider. If any step throws InterruptedException, the whole sequence runs again
     * from the start, so observers may be notified twice.
     */
    private void releasePipelineRegardlessInterruption(Pipeline pipeline,
                                                       boolean currentThreadWasInterrupted) {
        runRegardlessOfInterruption(() -> {
            PipelineStatistics statistics = pipeline.statistics();
            notifier.notifyObservers(statistics);
            statistics.reset();
            pipeline.resetCustomSyslogHeaderFields();
            pipelineProvider.releasePipeline(pipeline);
            return null;
        }, currentThreadWasInterrupted);
    }

    /**
     * Counts the break, releases the pipeline as broken and returns the messages still buffered in
     * it. If closing fails, the messages are taken from the CouldNotCloseException instead. The
     * notice is ERROR when the provider is exhausted or closed, otherwise WARNING, and the event
     * is built only through the supplier.
     */
    @Nonnull
    private Iterator<SyslogMessage> releaseBrokenPipeline(PipelineProvider provider, Pipeline pl,
                                                          IOException cause) {
        pl.statistics().incrementNumberOfBreaks(1);
        Iterator<SyslogMessage> toReturn;
        try {
            provider.releaseBrokenPipeline(pl);
            toReturn = pl.iteratorOfMessages();
        } catch (CouldNotCloseException cnce) {
            toReturn = cnce.iteratorOfMessages();
        }

        notifier.notifyObservers(provider.isExhaustedOrClosed() ? SyslogSeverity.ERROR :
                SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent(
                "Pipeline was broken", pl, cause));
        return toReturn;
    }

    /**
     * Wraps the array without copying when len equals the array length; otherwise it copies the
     * selected range. For example, a 10-byte array with off 2 and len 5 copies bytes 2 to 6. The
     * single-element iterator fits directly into ProcessResult.
     */
    private Iterator<SyslogMessage> toSyslogMessage(byte[] b, int off, int len, boolean custom,
                                                    @Nullable SyslogSeverity sev,
                                                    @Nullable SyslogFacility fac, @Nullable String tag,
                                                    @Nullable String hn, @Nullable Long ed,
                                                    @Nullable String pid, @Nullable String mid,
                                                    @Nullable String sd) {
        SyslogMessage message;
        if (len == b.length) {
            message = new SyslogMessage(b, off, len);
        }
        else {
            message = new SyslogMessage(Arrays.copyOfRange(b, off, off + len));
        }

        if (custom) {
            message.withSeverity(sev).withFacility(fac).withTag(tag).withHostname(hn)
                    .withEventdate(ed).withProcessId(pid).withMessageId(mid)
                    .withStructuredData(sd);
        }

        return List.of(message).iterator();
    }

    /**
     * The conversion runs lazily as the iterator is read and keeps zero-length entries.
     */
    private Iterator<SyslogMessage> toSyslogMessages(byte[][] messages, boolean custom,
                                                     @Nullable SyslogSeverity sev, @Nullable SyslogFacility fac,
                                                     @Nullable String tag, @Nullable String hn,
                                                     @Nullable Long ed, @Nullable String pid,
                                                     @Nullable String mid, @Nullable String sd) {
        return Arrays.stream(messages)
                .map(b -> toSyslogMessage(b, custom,sev, fac, tag, hn, ed, pid, mid, sd))
                .iterator();
    }

    /**
     * Lazily converts the entries from index from onward, dropping zero-length arrays so flush
     * markers are never reported as unsent.
     */
    private Iterator<SyslogMessage> filterEmptyMessagesFromPos(byte[][] messages, int from, boolean custom,
                                                               @Nullable SyslogSeverity sev, @Nullable SyslogFacility fac,
                                                               @Nullable String tag, @Nullable String hn,
                                                               @Nullable Long ed, @Nullable String pid,
                                                               @Nullable String mid, @Nullable String sd) {
        return Arrays.stream(messages, from, messages.length)
                .filter(b -> b.length > 0)
                .map(b -> toSyslogMessage(b, custom,sev, fac, tag, hn, ed, pid, mid, sd))
                .iterator();
    }

    /**
     * Wraps the whole array; with custom set, all eight header fields are applied even when null.
     */
    private SyslogMessage toSyslogMessage(byte[] msg, boolean custom,
                                          @Nullable SyslogSeverity sev,
                                          @Nullable SyslogFacility fac,
                                          @Nullable String tag,
                                          @Nullable String hn,
                                          @Nullable Long ed,
                                          @Nullable String pid,
                                          @Nullable String mid,
                                          @Nullable String sd) {
        if (custom) {
            return new SyslogMessage(msg).withSeverity(sev).withFacility(fac).withTag(tag)
                    .withHostname(hn).withEventdate(ed).withProcessId(pid).withMessageId(mid)
                    .withStructuredData(sd);
        }
        else {
            return new SyslogMessage(msg);
        }
    }

    /**
     * Drops messages whose backing contents array is empty; offset and size are not consulted.
     */
    private Iterator<SyslogMessage> filterEmptyMessagesFromPos(SyslogMessage[] messages, int from) {
        return Arrays.stream(messages, from, messages.length)
                .filter(b -> b.contents().length > 0)
                .iterator();
    }

    /**
     * Runs the callable until it finishes without InterruptedException, remembering any
     * interruption and setting the flag again only after success. A RuntimeException propagates
     * unchanged, and any other checked exception is wrapped.
     */
    private void runRegardlessOfInterruption(Callable<Void> callable,
                                             boolean currentThreadWasInterrupted) {
        while (true) {
            try {
                callable.call();
                if (currentThreadWasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            } catch (InterruptedException ie) {
                currentThreadWasInterrupted = true;
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                // The callables used here throw no other checked exceptions.
                assert (false) : "The callable should not throw any checked exceptions";
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Yields newHead first and then the rest of the iterator.
     */
    private Iterator<SyslogMessage> setIteratorHead(SyslogMessage newHead, Iterator<SyslogMessage> iterator) {
        Iterator<SyslogMessage> newHeadIterator = List.of(newHead).iterator();
        return new FlattenedIterator<>(List.of(newHeadIterator, iterator));
    }

    /**
     * An IOException from initialize propagates, and callers treat it like a broken pipeline. On
     * success the INFO event reads "Pipeline initialized" or "Pipeline initialized. " followed by
     * the pipeline's info when that is non-empty.
     */
    private void initialize(Pipeline pl) throws IOException {
        pl.initialize();
        String initInfo = pl.initializationInfo();
        String message = "Pipeline initialized";
        notifier.notifyObservers(SyslogSeverity.INFO, () ->
                new PipelineLifecycleEvent(initInfo.isEmpty() ? message : message + ". " +
                        initInfo, pl));

    }

    /**
     * Unsent messages are handled first by the policy. If that throws, the too-long messages are
     * added to the same exception, so a batch with one oversized entry and an IOException under
     * CONSUME_JUST_ONE gives one exception listing both. Too-long messages alone give an
     * IllegalArgumentException cause.
     */
    private void handleFirstLevelResult(ProcessResult result) throws CouldNotSendException {
        if (result.notProcessed.hasNext()) {
            try {
                applyPipelineConsumptionPolicy(result);
            } catch (CouldNotSendException cnse) {
                if (result.tooLong.hasNext()) {
                    cnse.addMessages(result.tooLong);
                }
                throw cnse;
            }
        }
        if (result.tooLong.hasNext()) {
            throw new CouldNotSendException(result.tooLong, new IllegalArgumentException(
                    "At least one message was longer than the configured maximum size"));
        }
    }

    /**
     * CONSUME_ALL delegates to processRemaining. The single-pipeline policies never retry: an
     * interrupt becomes a new InterruptedException cause and clears the flag. An IOException with
     * an exhausted or closed provider is reported under an IllegalStateException, and any other
     * cause is passed on as is.
     */
    private void applyPipelineConsumptionPolicy(ProcessResult result)
                                                            throws CouldNotSendException {
        assert (result.notProcessed.hasNext());
        switch (pipelineConsumptionPolicy) {
            case CONSUME_ALL:
                processRemaining(result);
                return;
            case CONSUME_JUST_ONE:
            case CONSUME_JUST_ONE_AND_RECREATE:
                // These policies only try a single pipeline, so we simply
                // check whether we were interrupted or not.
                if (Thread.interrupted()) {
                    throw new CouldNotSendException(result.notProcessed, new InterruptedException());
                }
                if (result.cause instanceof IOException && pipelineProvider.isExhaustedOrClosed()) {
                    throw new CouldNotSendException(result.notProcessed, List.of((IOException) result.cause),
                            new IllegalStateException(PROVIDER_EXHAUSTED_OR_CLOSED));
                }
                assert (result.cause != null) : "Unexpected null cause for a processing " +
                    "result that contains non-processed messages";
                throw new CouldNotSendException(result.notProcessed, result.cause);
            default:
                throw new AssertionError("Unexpected pipeline consumption policy: " +
                        pipelineConsumptionPolicy);
        }
    }

    /**
     * Loops until close() sets closed or the thread is interrupted, taking at most one pipeline
     * per pass from the provider; the provider may return null. A pipeline that is initialized and
     * idle for longer than autoFlushMaxTimeMillis is flushed; with a 1000 ms limit and 1500 ms
     * idle, it is flushed. Otherwise it is returned through releasePipelineAfterNoUse, and the
     * pass ends with a sleep of autoFlushWaitMillis.
     */
    private class AutomaticFlusher implements Callable<Void> {
        @Override
        public Void call() throws CouldNotSendException {
            Thread.currentThread().setName("Autoflusher");
            while (!closed && !Thread.currentThread().isInterrupted()) {
                Pipeline pl;
                try {
                    // An interrupt here sets the flag again and continues, so the loop condition
                    // ends the task.
                    pl = pipelineProvider.acquirePipelineToBeFlushed();
                } catch (IllegalStateException ise) {
                    // The pipeline provider can no longer hand out pipelines,
                    // so autoflushing is stopped just like when the closed
                    // flag is set from the main thread.
                    return null;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    continue;
                }

                if (pl != null) {
                    if (pl.isInitialized() && System.currentTimeMillis() - pl.lastTimeUsed() >
                            autoFlushMaxTimeMillis) {
                        boolean wasInterrupted = false;
                        try {
                            pl.process(emptyMessage, 0, 0, true);
                        } catch (IOException ioe) {
                            // The pipeline is already released as broken, so continue skips the
                            // normal release and the sleep. A CouldNotSendException from the retry
                            // ends the task and reaches close() through the future.
                            Iterator<SyslogMessage> inPL = releaseBrokenPipeline(pipelineProvider, pl, ioe);
                            processFromAutomaticFlusher(inPL);
                            continue;
                        } catch (InterruptedException ie) {
                            // After the release restores the flag, Thread.sleep throws at once,
                            // and the loop condition then stops the task.
                            wasInterrupted = true;
                        }
                        releasePipelineRegardlessInterruption(pl, wasInterrupted);
                    }
                    else {
                        runRegardlessOfInterruption(() -> {
                            pipelineProvider.releasePipelineAfterNoUse(pl);
                            return null;
                        }, false);
                    }
                }

                try {
                    Thread.sleep(autoFlushWaitMillis);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        }

    }

    /**
     * Mutable builder for one processing attempt; its with methods change the instance they are
     * called on. Every result built in this class starts from new ProcessResult(), so the shared
     * OK instance is never modified.
     */
    protected static class ProcessResult {

        @Nullable
        private Exception cause = null;

        private Iterator<SyslogMessage> notProcessed = NO_MSGS;

        private Iterator<SyslogMessage> tooLong = NO_MSGS;

        static final Iterator<SyslogMessage> NO_MSGS = Collections.emptyIterator();

        static final ProcessResult OK = new ProcessResult();

        public ProcessResult() {

        }

        /**
         * Success means no cause and no unsent or too-long messages; hasNext only peeks, so
         * checking does not use up the iterators.
         */
        public boolean isSuccessful() {
            return cause == null && !notProcessed.hasNext() && !tooLong.hasNext();
        }

        public ProcessResult withCause(Exception cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Appends after any existing unsent messages, so
         * withNotProcessed(inPl).withNotProcessed(rest) yields the pipeline's buffered messages
         * before the remaining input; an empty current iterator is simply replaced.
         */
        public ProcessResult withNotProcessed(Iterator<SyslogMessage> notProcessed) {
            if (this.notProcessed.hasNext()) {
                this.notProcessed = new FlattenedIterator<>(
                        List.of(this.notProcessed, notProcessed));}
            else {
                this.notProcessed = notProcessed;
            }
            return this;
        }

        public ProcessResult withTooLong(Iterator<SyslogMessage> tooLong) {
            if (this.tooLong.hasNext()) {
                this.tooLong = new FlattenedIterator<>(
                        List.of(this.tooLong, tooLong));}
            else {
                this.tooLong = tooLong;
            }
            return this;
        }

        /**
         * A null or empty list leaves the result unchanged, which lets callers pass the lazily
         * created list directly.
         */
        public ProcessResult withTooLong(@Nullable List<SyslogMessage> tooLong) {
            if (tooLong != null && !tooLong.isEmpty()) {
                return withTooLong(tooLong.iterator());
            }
            return this;
        }

        /**
         * Reports only whether unsent or too-long messages exist, without reading them.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ProcessResult[success=").append(isSuccessful())
                    .append(", cause=").append(cause)
                    .append(", non-processed messages=")
                        .append(notProcessed.hasNext() ? "yes" : "no")
                    .append(", too-long messages=")
                        .append(tooLong.hasNext() ? "yes" : "no").append("]");
            return sb.toString();
        }

    }
}
