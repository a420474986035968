/*
 * Shares one open output stream, and for synchronous use one FileChannel, per file path among many
 * callers, counting acquisitions so the file is closed only when its last holder releases it.
 * Callers get a gate from acquireOutputStreamGate or acquireFileChannelGate and must pair it with
 * releaseGates on the same path. A later acquisition of an open path must ask for the same append
 * and asynchronous modes or gets an IllegalArgumentException. The paths /dev/stdout and
 * /dev/stderr never enter the map; they are wrapped fresh on each call and never closed. Every
 * public method synchronizes on the cache, which guards the map and counts.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.internal.stages.common.AsynchronousFileOutputStream;
import com.sellalix.deseo.internal.stages.common.NcbDirectByteBuffer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class FileIOGatesCache {

    /**
     * Keyed by Path equality, which compares paths rather than files, so two different spellings
     * of one file get separate entries and separate streams.
     */
    private final Map<Path, FileGates> gatesByPath = new HashMap<>();

    @Nonnull
    public synchronized OutputStream acquireOutputStreamGate(Path filePath, boolean append, boolean asynchronous) throws IOException {
        // Checked before the map so standard streams are never counted or cached.
        final FileDescriptor fd = handleToStandardStreamOrNull(filePath);
        if (fd != null) {
            return new FileOutputStream(fd);
        }
        // gatesFor has already counted this acquisition, so the caller owes exactly one
        // releaseGates.
        return gatesFor(filePath, append, asynchronous).outputStream;
    }

    public synchronized FileChannel acquireFileChannelGate(Path filePath, boolean append) throws IOException {
        final FileDescriptor fd = handleToStandardStreamOrNull(filePath);
        if (fd != null) {
            return new FileOutputStream(fd).getChannel();
        }
        // Asks for synchronous gates, so a path already open asynchronously fails the mode check
        // instead of returning a null channel.
        return gatesFor(filePath, append, false).fileChannel;
    }

    public synchronized void releaseGates(Path filePath) throws IOException {
        // Standard streams should not be closed.
        if (handleToStandardStreamOrNull(filePath) == null) {
            final FileGates gates = gatesByPath.get(filePath);
            // Precondition: the path was acquired earlier and not yet fully released.
            assert gates != null : "Tried to release I/O gates relative to an unknown file path.";
            if (gates.count == 1) {
                // Removed first, so a stream whose close throws is not handed out again.
                gatesByPath.remove(filePath);
                // For synchronous gates the stream comes from Channels.newOutputStream, so closing
                // it also closes the shared channel.
                gates.outputStream.close();
            } else {
                gates.count--;
            }
        }
    }

    /**
     * Closes every cached stream whatever its count, keeping only the first failure as the cause
     * and dropping later ones.
     */
    public synchronized void clean() throws IOException {
        final Iterator<Map.Entry<Path, FileGates>> iter = gatesByPath.entrySet().iterator();
        IOException ioException = null;
        while (iter.hasNext()) {
            try {
                iter.next().getValue().outputStream.close();
                // Removed only after a successful close, so entries whose close failed remain for
                // a later attempt.
                iter.remove();
            } catch (IOException ioe) {
                if (ioException == null) {
                    ioException = ioe;
                }
            }
        }
        if (ioException != null) {
            throw new IOException("It was not possible to completely clean the file I/O gates cache.", ioException);
        }
    }

    private FileGates gatesFor(Path filePath, boolean append, boolean asynchronous) throws IOException {
        FileGates gates = gatesByPath.get(filePath);
        if (gates == null) {
            gates = newGatesFor(filePath, append, asynchronous);
            // Stored only after opening succeeded, so a failed open leaves no entry behind.
            gatesByPath.put(filePath, gates);
        } else {
            if (gates.append != append) {
                throw new IllegalArgumentException(String.format("It was not possible to open the file in %s mode. It is already open in %s mode.", appendModeAsString(append), appendModeAsString(gates.append)));
            }
            if (gates.asynchronous != asynchronous) {
                throw new IllegalArgumentException(String.format("It was not possible to open the file in %s mode. It is already open in %s mode.", appendAsynchronousAsString(asynchronous), appendAsynchronousAsString(gates.asynchronous)));
            }
        }
        // New gates start at zero, so the first caller brings the count to 1; with two
        // acquisitions it reaches 2, and the second release closes the file.
        gates.count++;
        return gates;
    }

    private FileGates newGatesFor(Path filePath, boolean append, boolean asynchronous) throws IOException {
        try {
            return new FileGates(filePath, append, asynchronous);
        }
        catch (IOException ioe) {
            throw new IOException(String.format("It was not possible to open %s for writing.", filePath), ioe);
        }
    }

    /**
     * One open file plus the modes it was opened in and how many holders still use it.
     */
    private static class FileGates {
        private final OutputStream outputStream;
        /**
         * Null when the gates are asynchronous.
         */
        @Nullable private final FileChannel fileChannel;
        private final boolean append;
        private final boolean asynchronous;

        private int count;

        FileGates(Path filePath, boolean append, boolean asynchronous) throws IOException {
            final OpenOption[] openOptions;
            if (append) {
                if (asynchronous) {
                    // Asynchronous append opens without APPEND and without TRUNCATE_EXISTING, so
                    // existing content is kept.
                    openOptions = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE};
                }
                else {
                    openOptions = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND};
                }
            }
            else {
                // Non-append mode creates a missing file or cuts an existing one to zero length.
                openOptions = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
            }
            if (asynchronous) {
                fileChannel = null;
                outputStream = new AsynchronousFileOutputStream(new NcbDirectByteBuffer(4096), filePath, openOptions);
            }
            else {
                fileChannel = FileChannel.open(filePath, openOptions);
                outputStream = Channels.newOutputStream(fileChannel);
            }
            this.append = append;
            this.asynchronous = asynchronous;
            this.count = 0;
        }
    }

    private String appendModeAsString(boolean append) {
        if (append) {
            return "append";
        }
        return "no-append";
    }

    private String appendAsynchronousAsString(boolean asynchronous) {
        if (asynchronous) {
            return "asynchronous";
        }
        return "non-asynchronous";
    }

    @Nullable
    private FileDescriptor handleToStandardStreamOrNull(Path filePath) {
        if (filePath.equals(Path.of("/dev/stdout"))) {
            return FileDescriptor.out;
        }
        if (filePath.equals(Path.of("/dev/stderr"))) {
            return FileDescriptor.err;
        }
        return null;
    }
}
