/*
 * Connects the asynchronous stream base to a file. Each write copies the bytes into the shared
 * buffer and writes them at the file's current end, found with channel.size(). The base's handler
 * keeps issuing follow-up writes until the buffer is drained.
 */
package com.sellalix.deseo.internal.stages.common;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/**
 * {@link OutputStream} based on {@link AsynchronousFileChannel}.
 *
 */
public class AsynchronousFileOutputStream extends AbstractAsynchronousOutputStream {

    /** Channel. */
    private final AsynchronousFileChannel channel;

    public AsynchronousFileOutputStream(final NcbDirectByteBuffer buffer, final Path filePath, final OpenOption... openOptions) throws IOException {
        super(buffer);
        try {
            // Any failure while opening, unchecked ones included, is rethrown as an IOException,
            // so callers only have to handle IO failures.
            channel = AsynchronousFileChannel.open(filePath, openOptions);
        } catch (final Exception e) {
            throw new IOException("Unable to create AsynchronousFileChannel", e);
        }
    }

    @Override
    protected void doWrite(final NcbDirectByteBuffer bufferToUse, final Handler completionHandler, final byte[] b, final int off, final int len)
            throws IOException {
        bufferToUse.putAndWrite(channel, completionHandler, b, off, len);
    }

    @Override
    protected void doWriteRemaining(final NcbDirectByteBuffer buffer, final Handler completionHandler) throws IOException {
        buffer.writeRemaining(channel, completionHandler);
    }

    @Override
    protected void doClose() throws IOException {
        // Close channel
        channel.close();
    }
}
