/*
 * Local-target stage that writes its incoming bytes to the pipeline's file through a FileChannel
 * shared via a static FileIOGatesCache, staging them in a buffer sized by the buffersize option.
 * Its input side is always empty, and it cannot be reinitialized. Each output stream acquires a
 * channel gate when built and releases it on close, so FileNcb stages on one file share a channel
 * as long as their modes agree.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.internal.stages.common.NcbDirectByteBuffer;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileNcb extends AbstractLiquidStage<FileNcbParameter> {

    static final String FILENCB_STAGE_NAME = "FileNcb";

    @Nonnull
    private static final FileIOGatesCache FILE_IO_GATES_CACHE = new FileIOGatesCache();

    /**
     * These names match the stage fields listed in FileNcbParameter.
     */
    private int pipelineBufferSize;
    private boolean append;

    public FileNcb(Pipeline pipeline) {
        super(pipeline, name(), StageType.LOCAL_TARGET, FileNcbParameter.class);
    }

    public static String name() {
        return FILENCB_STAGE_NAME;
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // With assertions disabled this call does nothing.
        assert false : name() + " stages are not meant to be reinitialized.";
    }

    @Nonnull
    @Override
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // Terminal stage: nothing follows it downstream.
        assert nextOS == null;
        assert pipeline().target() == Target.LOCAL;
        return new FileNcbOutputStream();
    }

    @Nonnull
    @Override
    protected InputStream constructInputStream(@Nullable InputStream next) {
        assert next == null;
        assert pipeline().target() == Target.LOCAL;
        return InputStream.nullInputStream();
    }

    private class FileNcbOutputStream extends OutputStream {

        private FileChannel channel;
        private final NcbDirectByteBuffer buffer;
        private final byte[] oneByte = new byte[1];

        FileNcbOutputStream() throws IOException {
            // Reads pipelineBufferSize now, so the option must be set before constructOutputStream
            // runs.
            this.buffer = new NcbDirectByteBuffer(pipelineBufferSize);
            try {
                channel = FILE_IO_GATES_CACHE.acquireFileChannelGate(pipeline().file().toPath(), append);
            }
            catch (IOException ioe) {
                throw new IOException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), ioe);
            }
            catch (RuntimeException re) {
                // Includes the IllegalArgumentException thrown on an append or asynchronous mode
                // mismatch, re-thrown with the file named.
                throw new IllegalArgumentException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), re);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            buffer.putAndWrite(channel, b, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            // Keeps only the low eight bits, as OutputStream.write(int) requires.
            oneByte[0] = (byte) (b & 0xff);
            write(oneByte, 0, 1);
        }

        @Override
        public void close() throws IOException {
            // Nulling the channel makes a second close a no-op, so the gate is released at most
            // once, even if releaseGates throws.
            if (channel != null) {
                try {
                    FILE_IO_GATES_CACHE.releaseGates(pipeline().file().toPath());
                }
                finally {
                    channel = null;
                }
            }
        }
    }
}
