/*
 * Adds export of a transaction collector's contents, either to a named file or to an already open
 * output stream.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface SessionExporter3 extends SessionExporter {
    void export(TransactionCollector collector, File file) throws IOException;
    void export(TransactionCollector collector, OutputStream outputStream) throws IOException;
}
