/*
 * Writes mirrored response bytes to a file, replacing any existing content; flush closes the
 * stream, so it ends the writer and must follow the last write.
 */
package com.xk72.charles.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileResponseWriter extends ByteSink {
    private FileOutputStream out;

    public FileResponseWriter(File file) throws FileNotFoundException {
        out = new FileOutputStream(file);
    }

    @Override
    public final void write(byte[] bytes, int length) throws IOException {
        out.write(bytes, 0, length);
    }

    @Override
    public final void flush() throws IOException {
        out.close();
    }
}
