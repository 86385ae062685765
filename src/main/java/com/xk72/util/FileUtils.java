package com.xk72.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and stream helpers.
 */
public final class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * Creates the directory if needed and reports whether it is a directory that can be written.
     */
    public static boolean ensureWritableDirectory(File dir) {
        if (!dir.isDirectory()) {
            // The result of mkdirs is ignored. The check below decides, and it also covers a
            // directory made concurrently by someone else.
            dir.mkdirs();
        }
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Has the handler write a temporary file beside the target and moves it over the target only
     * when the handler succeeds, so a failed write leaves the old file intact. A handler that
     * writes nothing leaves the target as it was.
     */
    public static void writeFile(File file, FileHandler handler) throws IOException {
        // A hidden name in the same directory keeps the move on one file system, so it can be
        // atomic. getAbsoluteFile gives a bare name a parent.
        File temp = new File(file.getAbsoluteFile().getParentFile(), "." + file.getName() + ".tmp");
        // A temp left from an earlier failed write is removed, so a handler that writes nothing
        // cannot move stale contents.
        Files.deleteIfExists(temp.toPath());
        try {
            handler.handleFile(temp);
            if (temp.exists()) {
                try {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    // Used where an atomic move is unsupported. The replace is then not atomic.
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            // Removes the temp after a failed handler or move. After a move it is already gone.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Copies everything from in to out, then closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even on failure, so callers must not use them afterwards.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = input.read(buf)) != -1) {
                output.write(buf, 0, n);
            }
            output.flush();
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        copy(new FileInputStream(from), new FileOutputStream(to));
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    public static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            // read may return fewer bytes than asked. A result below buf.length means end of
            // stream, and an empty buf returns 0.
            int n = in.read(buf, total, buf.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Reads the rest of the stream as text in the given charset and closes it.
     */
    public static String readString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        // An unknown charset name throws UnsupportedEncodingException, an IOException.
        return bytes.toString(charset);
    }
}
