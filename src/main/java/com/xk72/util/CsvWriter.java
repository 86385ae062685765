package com.xk72.util;

import java.io.PrintWriter;

/**
 * Writes comma-separated values. A field holding a comma, quote or line break is quoted, with
 * quotes doubled; null is written as an empty field.
 */
public class CsvWriter {

    private final PrintWriter out;
    /**
     * True once the current row has a field, so the next field is preceded by a comma.
     */
    private boolean rowStarted;

    public CsvWriter(PrintWriter out) {
        this.out = out;
    }

    public void writeField(Object value) {
        separate();
        if (value != null) {
            String text = value.toString();
            // e.g. a,"b is written as "a,""b".
            if (text.indexOf(',') != -1 || text.indexOf('"') != -1 || text.indexOf('\n') != -1 || text.indexOf('\r') != -1) {
                out.print('"');
                out.print(text.replace("\"", "\"\""));
                out.print('"');
            } else {
                out.print(text);
            }
        }
    }

    /**
     * Still takes its column, so later fields keep their positions.
     */
    public void writeEmpty() {
        separate();
    }

    public void endRow() {
        // CRLF ends every row, whatever the platform.
        out.print("\r\n");
        rowStarted = false;
    }

    /**
     * Flushes what has been written; the underlying stream stays open.
     */
    public void finish() {
        out.flush();
    }

    private void separate() {
        if (rowStarted) {
            out.print(',');
        }
        rowStarted = true;
    }
}
