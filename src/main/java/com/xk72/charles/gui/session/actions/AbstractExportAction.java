/*
 * Export action template. actionPerformed offers one file filter per exporter in a save chooser
 * and, once a file is picked, calls the subclass's doExport with the exporter matching the chosen
 * filter. Subclasses decide what is written in doExport and which name the chooser suggests in
 * defaultFilename.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.ChlsSessionExporter;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.HttpTraceExporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionExporter3;
import com.xk72.charles.export.XmlSessionExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.NullFileChooserModel;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Asks for an export format and a file, one file type per exporter, and hands both to doExport.
 */
public abstract class AbstractExportAction extends AbstractAction {

    protected AbstractExportAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // New exporter instances are built on every action. Their order sets the order of the
        // filters, and the first one serves as both the preselected filter and the fallback.
        SessionExporter3[] exporters = { new ChlsSessionExporter(), new CsvExporter(), new HttpTraceExporter(), new XmlSummaryExporter(),
                new XmlSessionExporter(), new JsonSummaryExporter(), new JsonSessionExporter(), new HarExporter() };

        // A LinkedHashMap keeps insertion order, so its first key is the first exporter's filter.
        final Map<FileFilter, SessionExporter3> exporterByFilter = new LinkedHashMap<FileFilter, SessionExporter3>();
        JFileChooser chooser = FileChooserFactory.getFileChooser();
        // Only the exporter filters are offered.
        chooser.setAcceptAllFileFilterUsed(false);
        for (SessionExporter3 exporter : exporters) {
            CertificateFileFilter filter = new CertificateFileFilter(exporter.getFileExtension(), exporter.getDescription());
            exporterByFilter.put(filter, exporter);
            chooser.addChoosableFileFilter(filter);
        }
        chooser.setFileFilter(exporterByFilter.keySet().iterator().next());

        FileChooserFactory.saveWithChooser(chooser, defaultFilename(), new NullFileChooserModel() {
            public void saveFile(File file, FileFilter filter) throws IOException {
                SessionExporter3 exporter = exporterByFilter.get(filter);
                // A filter that is not in the map, such as null, falls back to the first exporter.
                doExport(exporter != null ? exporter : exporters[0], file);
            }
        });
    }

    /**
     * Writes the export to the file.
     */
    public abstract void doExport(SessionExporter3 exporter, File destination) throws IOException;

    /**
     * The file name the chooser suggests.
     */
    protected abstract String defaultFilename();
}
