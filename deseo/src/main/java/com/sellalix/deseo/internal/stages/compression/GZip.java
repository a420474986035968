package com.sellalix.deseo.internal.stages.compression;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class implements a stage which compresses outgoing data and decompresses incoming GZIP data. Compression is
 * done by the common GZIP algorithm (see {@link GZIPOutputStream}).
 */
public class GZip extends AbstractLiquidStage<GZipParameter> {

    /** Stage name. */
    static final String GZIP_STAGE_NAME = "GZip";

    /** This is the default value of the buffer size. */
    static final int DEFAULT_GZIP_BUFFER_SIZE = 512;

    /** Default value of syncFlush */
    public static final boolean DEFAULT_GZIP_SYNC_FLUSH = true;

    /** Default value of compressionLevel */
    public static final int DEFAULT_COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;

    /** Size of sync flush buffer. */
    int gzipBufferSize;

    /** Whether sync. */
    boolean syncFlush;

    /** Input compression level. */
    int compressionLevel;

    /**
     * Indicates that a flush has been requested. A real flush is performed on the next {@code write} invocation.
     */
    AtomicBoolean mustBeFlushedOnNextWrite = new AtomicBoolean(false);

    /**
     * Creates the Gzip stage.
     *
     * @param pipeline
     *            Parent pipeline
     */
    public GZip(final Pipeline pipeline) {
        // Registered as "GZip" with type COMPRESSION. Validated GZipParameter values are placed
        // into gzipBufferSize, syncFlush and compressionLevel.
        super(pipeline, name(), StageType.COMPRESSION, GZipParameter.class);
    }

    public static String name() {
        return GZIP_STAGE_NAME;
    }

    @Nonnull
    @Override
    protected OutputStream constructOutputStream(@Nullable final OutputStream next, @Nullable final InputStream nextIS) throws IOException {
        assert next != null;
        // With syncFlush true, a flush of this stream emits a sync flush, so the bytes compressed
        // so far reach next. gzipBufferSize sets the deflater output buffer size.
        return new GZIPOutputStream(next, gzipBufferSize, syncFlush) {
            {
                // The level is only changed when it differs from the default that the deflater
                // already uses.
                if (compressionLevel != Deflater.DEFAULT_COMPRESSION) {
                    def.setLevel(compressionLevel);
                }
            }

            // A flush requested through the stage is carried out after the next write, even when
            // that write throws. If no write follows, the requested flush only takes effect
            // through finish or close.
            @Override
            public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
                try {
                    super.write(b, off, len);
                } finally {
                    // If flush has been requested since last call, then we perform a real flush
                    if (mustBeFlushedOnNextWrite.compareAndSet(true, false)) {
                        flush();
                    }
                }
            }

            @Override
            public void finish() throws IOException {
                // A NullPointerException from the underlying stream is reported as an IOException
                try {
                    // finish writes out all remaining compressed data and the trailer, so a
                    // pending flush request is dropped afterwards.
                    super.finish();

                    // Pending flush no longer necessary
                    mustBeFlushedOnNextWrite.set(false);
                } catch (final NullPointerException npe) {
                    // A NullPointerException from the wrapped stream is reported as an IOException
                    // instead.
                    throw new IOException(npe);
                }
            }

            @Override
            public void close() throws IOException {
                // A NullPointerException from the underlying stream is reported as an IOException
                try {
                    super.close();
                } catch (final NullPointerException npe) {
                    throw new IOException(npe);
                }
            }
        };
    }

    @Nonnull
    @Override
    protected InputStream constructInputStream(@Nullable final InputStream next) {
        // Incoming data is decompressed only if it starts with the GZIP magic. Any other data
        // passes through unchanged.
        assert next != null;
        return new MaybeGzipInputStream(next);
    }

    @Override
    public void closeWhenBroken() {
        // Nothing to do
    }

    /**
     * The cast requires outputStream() to be the GZIPOutputStream built in constructOutputStream.
     */
    @Override
    public void finish() throws IOException {
        ((GZIPOutputStream) outputStream()).finish();
    }

    /**
     * Only sets a flag, so this may be called from any thread without touching the deflater. The
     * real flush happens inside the next write.
     */
    @Override
    public void flush() throws IOException {
        // Mark a flag so that a real flush is performed on the next write() attempt
        mustBeFlushedOnNextWrite.set(true);
    }

    @Override
    public boolean doesBuffering() {
        // Returns true because compressed bytes stay inside the deflater until a flush or finish.
        return true;
    }
}
