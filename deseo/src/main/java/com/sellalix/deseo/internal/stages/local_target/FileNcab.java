/*
 * Local target stage that writes the pipeline's output into the pipeline's file through an
 * asynchronous file stream taken from a reference-counted writer cache. constructOutputStream
 * acquires the stream for the file's path and keeps it until close returns it, and the file closes
 * when the last FileNcab stage holding it releases. The input side yields nothing.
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

public class FileNcab extends AbstractLiquidStage<FileNcabParameter> {

    static final String FILENCAB_STAGE_NAME = "FileNcab";

    /**
     * A cache of its own, apart from File's: a File stage and a FileNcab stage on one path each
     * open the file separately, and no mode check runs between them.
     */
    @Nonnull
    private static final FileIOGatesCache FILE_IO_GATES_CACHE = new FileIOGatesCache();
    private boolean append;
    @Nullable
    private OutputStream fileOutputStream;

    public FileNcab(Pipeline pipeline) {
        super(pipeline, name(), StageType.LOCAL_TARGET, FileNcabParameter.class);
    }

    public static String name() {
        return FILENCAB_STAGE_NAME;
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // With assertions disabled this call does nothing.
        assert false : name() + " stages are not meant to be reinitialized.";
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS,
            @Nullable InputStream nextIS) throws IOException {
        assert nextOS == null;
        assert pipeline().target() == Target.LOCAL;
        // Exactly one acquire per stage: a second acquire before close would raise the path's
        // count twice, while close gives back only one, so the file would never close.
        assert fileOutputStream == null;
        try {
            // Asynchronous mode; a path already held by another FileNcab stage must match in
            // append mode.
            fileOutputStream = FILE_IO_GATES_CACHE.acquireOutputStreamGate(pipeline().file().toPath(), append, true);
            return fileOutputStream;
        }
        catch (IOException ioe) {
            // Opening failures are wrapped again with a message naming this stage and its file.
            throw new IOException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), ioe);
        }
        catch (RuntimeException re) {
            // Mode conflicts arrive as IllegalArgumentException and are rethrown with the file
            // named.
            throw new IllegalArgumentException(FileUtils.stageCreationErrorMsg(name(), pipeline().file()), re);
        }
    }

    @Override
    @Nonnull
    protected InputStream constructInputStream(@Nullable InputStream next) {
        assert next == null;
        assert pipeline().target() == Target.LOCAL;
        // Nothing flows back from a local target; reads hit end of stream at once.
        return InputStream.nullInputStream();
    }

    @Override
    public void close() throws IOException {
        if (fileOutputStream != null) {
            // Cleared first, so if releaseGates throws, a repeated close does not lower the path's
            // count a second time.
            fileOutputStream = null;
            // A path of exactly /dev/stdout or /dev/stderr was never counted, and this call leaves
            // that stream open.
            FILE_IO_GATES_CACHE.releaseGates(pipeline().file().toPath());
        }
    }
}
