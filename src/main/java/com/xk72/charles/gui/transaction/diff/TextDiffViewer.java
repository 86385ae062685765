/*
 * Shows two transactions side by side as a line diff, using the transaction stored under
 * DiffViewPanel.DIFF_PROPERTY as the right-hand side. createViewer joins each transaction's
 * headers and body into one string and splits it into lines. It then computes the deltas with
 * SequenceDiff and passes all three to one shared LineDiffer. onViewerLoaded puts the differ's
 * view into the panel that getComponent returns, and clearViewer empties both.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.diffutils.text.lines.SequenceDiff;

/**
 * Shows the headers and body text of two transactions side by side as a line diff; the other
 * transaction comes from the "Transaction.Diff" property.
 */
public final class TextDiffViewer extends AbstractViewer {

    private final JPanel panel = new JPanel(new BorderLayout());
    private final LineDiffer differ = new LineDiffer();

    @Override
    public String getTitle() {
        return "Text";
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        Transaction diffTransaction = (Transaction) transaction.getProperty(DiffViewPanel.DIFF_PROPERTY);
        // A transaction to compare with is required, but only one of the two sides needs headers
        // or a body.
        return diffTransaction != null && (hasText(transaction, flags) || hasText(diffTransaction, flags));
    }

    private static boolean hasText(Transaction transaction, int flags) {
        return ViewerUtils.getHeaders(transaction, flags) != null || getDecodedBody(transaction, flags) != null;
    }

    /**
     * The headers followed by the decoded body, as the Raw viewer shows them.
     */
    private String getText(Transaction transaction, int flags) {
        StringBuilder text = new StringBuilder();
        Fields headers = ViewerUtils.getHeaders(transaction, flags);
        if (headers != null) {
            text.append(headers.toString());
        }
        String body = getBodyText(transaction, flags);
        if (body != null) {
            text.append(body);
        }
        return text.toString();
    }

    @Override
    protected ViewerComponent createViewer(Transaction transaction, int flags) {
        Transaction diffTransaction = (Transaction) transaction.getProperty(DiffViewPanel.DIFF_PROPERTY);
        // Splitting on an optional carriage return before each line feed treats CRLF and LF text
        // alike. String.split drops trailing empty strings, so a final newline adds no blank row.
        String[] lines = getText(transaction, flags).split("\r?\n");
        String[] diffLines = getText(diffTransaction, flags).split("\r?\n");
        // The same differ is reused, and setDiff clears its panes first, so each load replaces the
        // previous diff.
        differ.setDiff(lines, diffLines, new SequenceDiff<>(lines, diffLines).compute());
        return new ViewerComponent(differ.getView());
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    protected void onViewerLoaded(Transaction transaction, ViewerComponent content) {
        panel.removeAll();
        if (content != null) {
            panel.add(content.getPrimary(), BorderLayout.CENTER);
        }
        // After removing and adding children, revalidate makes the layout take in the new content
        // and repaint redraws it.
        panel.revalidate();
        panel.repaint();
    }

    @Override
    public void clearViewer() {
        super.clearViewer();
        // Empties the diff panes as well as the panel, so no old text stays in the shared differ.
        differ.clear();
        panel.removeAll();
    }
}
