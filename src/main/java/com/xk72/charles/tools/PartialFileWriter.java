/*
 * Writes one byte range of a partial response into the mirror file at the offset from its
 * Content-Range header, so successive ranges can fill the same file.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;

final class PartialFileWriter extends ByteSink {
    private RandomAccessFile file;

    public PartialFileWriter(ProxyEvent event, File file) throws IOException {
        // Mode "rw" creates the file if needed and keeps existing bytes, so earlier ranges
        // survive.
        this.file = new RandomAccessFile(file, "rw");

        String contentRange = event.getResponseHeader().getField("Content-Range");
        if (contentRange == null)
            throw new IOException("Partial response missing a Content-Range header");

        FormUtils contentRangeParts;
        try {
            contentRangeParts = FormUtils.parseContentRange(contentRange);
        } catch (ParseException e) {
            throw new IOException("Partial response Content-Range header malformed: " + e.getMessage());
        }

        // E.g. a range starting at byte 100 places the first written byte at offset 100.
        this.file.seek(contentRangeParts.getStart());
    }
    
    @Override
    public final void write(byte[] bytes, int length) throws IOException {
        file.write(bytes, 0, length);
    }

    @Override
    public final void flush() throws IOException {
        file.close();
    }
}
