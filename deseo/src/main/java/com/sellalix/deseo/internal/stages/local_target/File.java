/*
 * Local target stage that writes the pipeline's output into the pipeline's file through a
 * reference-counted cache of writers shared by every File stage. constructOutputStream acquires a
 * synchronous stream for the file's path and keeps it, and close hands it back so the cache closes
 * the file once no other File stage holds it. Stages naming the same path therefore write into one
 * shared stream.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class File extends AbstractLiquidStage<FileParameter> {

    public static final String FILE_STAGE_NAME = "File";

    /**
     * Static, so all File stages share the counts: two stages on one path get the same stream, and
     * the first close only lowers the count.
     */
    @Nonnull
    private static final FileIOGatesCache FILE_IO_GATES_CACHE = new FileIOGatesCache();
    private boolean append;
    @Nullable
    private OutputStream fileOutputStream;

    public File(Pipeline pipeline) {
        super(pipeline, name(), StageType.LOCAL_TARGET, FileParameter.class);
    }

    public static String name() {
        return FILE_STAGE_NAME;
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        assert false : "File stages are not meant to be reinitialized.";
    }

    @Nonnull
    @Override
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        assert nextOS == null;
        assert pipeline().target() == Target.LOCAL;
        // One acquire per stage: a second acquire before close would raise the count twice, but
        // close releases only once and the file would stay open.
        assert fileOutputStream == null;
        try {
            // Non-asynchronous mode; a path already held in the other append mode fails here.
            fileOutputStream = FILE_IO_GATES_CACHE.acquireOutputStreamGate(pipeline().file().toPath(), append, false);
            return fileOutputStream;
        }
        catch (IOException ioe) {
            // Opening failures are wrapped again with a message naming this stage and its file.
            throw new IOException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), ioe);
        }
        catch (RuntimeException re) {
            // Mode conflicts from the cache arrive here and are rethrown with the file named.
            throw new IllegalArgumentException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), re);
        }
    }

    @Nonnull
    @Override
    protected InputStream constructInputStream(@Nullable InputStream next) {
        assert next == null;
        assert pipeline().target() == Target.LOCAL;
        // Nothing flows back from a local target, so reads report end of stream at once.
        return InputStream.nullInputStream();
    }

    @Override
    public void close() throws IOException {
        // Only releases when a stream was acquired; the cache closes it once the last holder
        // releases.
        if (fileOutputStream != null) {
            // Cleared before releasing, so if the release throws, a second close does not release
            // the same count again.
            fileOutputStream = null;
            // For /dev/stdout and /dev/stderr the cache handed out an uncounted stream, and this
            // release leaves it open.
            FILE_IO_GATES_CACHE.releaseGates(pipeline().file().toPath());
        }
    }
}
