/*
 * Holds one transaction body that is written in chunks and read back later. The body stays in a
 * byte array up to IN_MEMORY_LIMIT bytes and is spilled to a temp file beyond that. Writers call
 * write repeatedly and then finishWriting; readers call openStream or getBytes, which first flush
 * any open stream and serve file-backed content from a soft-referenced cache when it is present.
 * Each temp file is registered with a Cleaner so it is deleted once the body becomes unreachable,
 * and clear deletes it immediately.
 */
package com.xk72.charles.model;

import com.proxy.charles.CharlesContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Cleaner;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

final class TransactionBody {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.model.TransactionBody");

    private static final Cleaner cleaner = Cleaner.create();

    /**
     * Bodies larger than 102400 bytes are kept on disk instead of in memory.
     */
    private static final int IN_MEMORY_LIMIT = 102400;

    private static final int MEGABYTE = 1048576;

    private OutputStream output;

    private byte[] bytes;

    private File file;

    /**
     * Caps the number of stored bytes; it comes from the recording limit in megabytes, and zero or
     * a missing context means unlimited.
     */
    private int limit;

    private int size;

    /**
     * Holds a soft copy of the file contents; each write drops it so it never goes stale.
     */
    private SoftReference<byte[]> cache;

    /**
     * Shared by all bodies in the process and created on first use.
     */
    private static File tempDirectory;

    public TransactionBody() {
        // For example, a configured limit of 5 gives 5 * 1048576 = 5242880 bytes.
        limit = (CharlesContext.getInstance() != null) ? (CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getLimit() * MEGABYTE) : 0;
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }
    }

    /**
     * Small arrays are kept by reference without copying, and larger ones are written straight to
     * a temp file. If that write fails, the error is logged and neither bytes nor file is set, so
     * hasBody returns false.
     */
    public TransactionBody(final byte[] bytes) {
        this();
        if (bytes.length > IN_MEMORY_LIMIT) {
            try {
                final File temp = writeTempFile(bytes);
                // The cleanup action captures only the File; capturing this would keep the body
                // reachable, and the Cleaner would never run.
                cleaner.register(this, () -> temp.delete());
                this.file = temp;
            } catch (IOException e) {
                logError(e);
            }
        } else {
            this.bytes = bytes;
        }
    }

    public static boolean fitsInMemory(final byte[] bytes) {
        return bytes.length <= IN_MEMORY_LIMIT;
    }

    /**
     * Appends the first osize bytes of the array, cut down to what remains under limit. For
     * example, with limit 10, size 8 and osize 5, only 2 bytes are written; once size reaches
     * limit, nothing more is stored.
     */
    public synchronized final void write(final byte[] bytes, final int osize) {
        if (output == null) {
            output = new ByteArrayOutputStream();
        }
        // The spill happens once, when this chunk would push the total past 102400 bytes: the
        // bytes buffered so far go into a new file, and its stream replaces the in-memory one.
        if (file == null && size + osize > IN_MEMORY_LIMIT) {
            try {
                final File temp = createTempBodyFile();
                cleaner.register(this, () -> temp.delete());
                this.file = temp;
                output = spillToFile((ByteArrayOutputStream)output, temp);
            } catch (IOException e) {
                logError(e);
            }
        }

        try {
            final int n = Math.min(osize, limit - size);
            output.write(bytes, 0, n);
            size += n;
            // Drops the cached copy because the content has just changed.
            cache = null;
        } catch (IOException e) {
            logError(e);
        }
    }

    /**
     * For an in-memory body, the buffer is copied into bytes before the stream is discarded; for a
     * spilled body, bytes stays null.
     */
    public synchronized final void finishWriting() {
        if (output != null) {
            if (output instanceof ByteArrayOutputStream) {
                bytes = ((ByteArrayOutputStream)output).toByteArray();
            }
            // Closes a spilled file stream; readers then go to the file.
            try {
                output.close();
            } catch (IOException e) {
                logError(e);
            }
            output = null;
        }
    }

    /**
     * Returns true once write has been called, even when no bytes have arrived yet, because output
     * exists from that point.
     */
    public synchronized final boolean hasBody() {
        return output != null || bytes != null || (file != null && file.canRead());
    }

    /**
     * Depends only on whether a file was created.
     */
    public synchronized final boolean isInMemory() {
        return file == null;
    }

    /**
     * While the body is still being written in memory, returns a copy of the buffer so far. A
     * spilled body is read from the cache or the flushed file. Returns null when the file cannot
     * be opened or nothing was stored.
     */
    public synchronized final InputStream openStream() {
        flushOutput();
        if (output != null && output instanceof ByteArrayOutputStream) {
            return new ByteArrayInputStream(((ByteArrayOutputStream)output).toByteArray());
        } else if (file != null) {
            byte[] cached = null;
            if (cache != null && (cached = cache.get()) != null) {
                return new ByteArrayInputStream(cached);
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        } else if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        } else {
            return null;
        }
    }

    /**
     * Unlike openStream, reads a file-backed body fully and caches it softly, so repeated calls
     * share one array until the garbage collector reclaims it or a write happens. The in-memory
     * and cached cases return the internal array itself.
     */
    public synchronized final byte[] getBytes() {
        flushOutput();
        if (output != null && output instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream)output).toByteArray();
        } else if (file != null) {
            byte[] cached = null;
            if (cache != null && (cached = cache.get()) != null) {
                return cached;
            }
            try {
                cached = readFile(file);
            } catch (IOException e) {
                logError(e);
                return null;
            }
            cache = new SoftReference<byte[]>(cached);
            return cached;
        } else {
            return bytes;
        }
    }

    private synchronized void flushOutput() {
        if (output != null) {
            try {
                output.flush();
            } catch (IOException e) {
                logError(e);
            }
        }
    }

    private static void logError(final IOException e) {
        LOG.log(Level.WARNING, e.toString(), e);
    }

    /**
     * Closes any open stream, deletes the file immediately instead of waiting for the Cleaner, and
     * nulls every content reference.
     */
    public synchronized final void clear() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        if (file != null) {
            file.delete();
        }
        output = null;
        bytes = null;
        file = null;
        cache = null;
    }

    /**
     * Turns a fresh temp-file name into a directory by deleting the file and making a directory at
     * that path; the directory is reused for all bodies and marked for deletion at exit.
     */
    private static File getTempDirectory() throws IOException {
        if (tempDirectory == null) {
            final File tempFile = File.createTempFile("charles", null);
            tempFile.delete();
            tempFile.mkdir();
            tempFile.deleteOnExit();
            tempDirectory = tempFile;
        }
        return tempDirectory;
    }

    /**
     * Each body file is created inside the shared directory and also marked for deletion at JVM
     * exit.
     */
    private static File createTempBodyFile() throws IOException {
        final File file = File.createTempFile("charles_body", null, getTempDirectory());
        file.deleteOnExit();
        return file;
    }

    private static File writeTempFile(final byte[] bytes) throws IOException {
        final File file = createTempBodyFile();
        try (final FileOutputStream o = new FileOutputStream(file)) {
            o.write(bytes);
        }
        return file;
    }

    /**
     * Copies everything buffered so far into the file and returns the still-open stream, so later
     * writes append after those bytes.
     */
    private static OutputStream spillToFile(final ByteArrayOutputStream output, final File file) throws IOException {
        final FileOutputStream o = new FileOutputStream(file);
        o.write(output.toByteArray());
        return o;
    }

    /**
     * Reads exactly the file's current length, looping because a single read call may return fewer
     * bytes than requested.
     */
    private static byte[] readFile(final File file) throws IOException {
        final int size = (int)file.length();
        final byte[] bytes = new byte[size];
        try (FileInputStream i = new FileInputStream(file)) {
            int pos = 0;
            while (pos < size) {
                pos += i.read(bytes, pos, size - pos);
            }
        }
        return bytes;
    }

}
