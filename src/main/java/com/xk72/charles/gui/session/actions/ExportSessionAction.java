package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.SessionExporter3;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * Exports the whole session in the format the user picks.
 */
public class ExportSessionAction extends AbstractExportAction {

    private final Session session;
    /**
     * Null when the session has never been saved.
     */
    private final String defaultName;

    public ExportSessionAction(Session session, String defaultName) {
        super("Export Session…");
        this.session = session;
        this.defaultName = defaultName;
    }

    @Override
    public void doExport(SessionExporter3 exporter, File destination) throws IOException {
        exporter.exportSession(session, destination);
    }

    /**
     * The session's file name without its extension, or "Untitled" for a session never saved.
     */
    @Override
    protected String defaultFilename() {
        if (defaultName == null) {
            return "Untitled";
        }
        // extPos > 0 keeps a leading dot: "a.chls" gives "a", and ".chls" stays ".chls".
        int extPos = defaultName.lastIndexOf('.');
        return extPos > 0 ? defaultName.substring(0, extPos) : defaultName;
    }
}
