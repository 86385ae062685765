/*
 * Shows a line-by-line diff of the decoded protobuf bodies of a transaction and of the transaction
 * stored in its "Transaction.Diff" property. Each side is checked with the parent's hasFlags and
 * decoded with its own settings through getConfigFor and decodeMessage. Both sides are then
 * formatted to text, split into lines, compared with SequenceDiff and drawn by a LineDiffer.
 * getComponent returns one panel, which onViewerLoaded refills and clearViewer empties.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.diff.LineDiffer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.diffutils.text.lines.SequenceDiff;

public final class DiffProtocolBuffersViewer extends ProtobufTextViewer {

    private final JPanel panel;
    /**
     * A single differ is reused across loads; setDiff replaces its content and clearViewer empties
     * it.
     */
    private final LineDiffer differ = new LineDiffer();

    public DiffProtocolBuffersViewer() {
        this.panel = new JPanel(new BorderLayout());
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flag) {
        // Without a paired transaction there is nothing to compare; the paired side is tested
        // before this one.
        Transaction diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff");
        if (diffTransaction == null) {
            return false;
        }

        boolean diffTransactionValid = super.hasFlags(diffTransaction, flag);
        if (!diffTransactionValid) {
            return false;
        }

        return super.hasFlags(transaction, flag);
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flag) {
        try {
            Transaction diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff");
            TypeResolver result;
            TypeResolver diffResult;
            // Each side is decoded with settings read from its own headers or config; a null
            // result from either side gives no viewer.
            if ((result = decodeMessage(transaction, flag, getConfigFor(transaction, flag))) == null
                    || (diffResult = decodeMessage(diffTransaction, flag, getConfigFor(diffTransaction, flag))) == null) {
                return null;
            }

            // Splitting on newlines makes each formatted line one unit of comparison.
            String[] formatted1 = formatMessages(result.getMessages()).split("\n");
            String[] formatted2 = formatMessages(diffResult.getMessages()).split("\n");
            List deltas = new SequenceDiff<>(formatted1, formatted2).compute();
            this.differ.setDiff(formatted1, formatted2, deltas);
            return new ViewerComponent(this.differ.getView());
        } catch (Exception e) {
            // Any failure in decoding or diffing either side is shown as an error view.
            return createErrorViewer(transaction, flag, e);
        }
    }

    @Override
    public final JComponent getComponent() {
        return this.panel;
    }

    @Override
    protected final void onViewerLoaded(Transaction transaction, ViewerComponent content) {
        // Clearing first stops successive loads from stacking components; null content leaves the
        // panel empty.
        panel.removeAll();
        if (content != null) {
            panel.add(content.getPrimary(), BorderLayout.CENTER);
        }
    }

    @Override
    public final void clearViewer() {
        super.clearViewer();
        this.differ.clear();
        this.panel.removeAll();
    }

}
