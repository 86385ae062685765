package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractSessionExporter
        extends ExporterBase
        implements SessionExporter3 {

    @Override
    public void exportSession(Session session, final OutputStream out) throws IOException {
        // Turns the session into a flat list of transactions first, because export
        // works on a collector.
        TransactionCollector collector = new TransactionCollector();
        collector.collect(session);
        export(collector, out);
    }

    @Override
    public final void export(TransactionCollector collector, File file) throws IOException {
        // try-with-resources closes the file even when writing fails; exportSession instead leaves
        // its stream open for the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            export(collector, out);
        }
    }
}
