/*
 * Exports only the selected nodes, using the exporter and destination file supplied by the shared
 * export action. The nodes are wrapped in a TransactionCollector first.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.export.SessionExporter3;
import com.xk72.charles.gui.session.actions.AbstractExportAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.IOException;

public class ExportAction extends AbstractExportAction {

    private final ModelNode[] nodes;

    public ExportAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public ExportAction(ModelNode[] nodes) {
        super("Export Session\u2026");
        this.nodes = nodes;
    }

    @Override
    public void doExport(SessionExporter3 exporter, File destination) throws IOException {
        TransactionCollector transactions = new TransactionCollector();
        transactions.setNodes(nodes);
        exporter.export(transactions, destination);
    }

    @Override
    protected String defaultFilename() {
        // Fixed base name offered for the export file, whatever nodes are selected.
        return "Untitled";
    }

}
