/*
 * Decodes a transaction body as AMF and shows it as a tree table. Decoding tries the normal AMF
 * decoder first and, if that rejects the bytes, a fallback mode. A decoded AmfMessage becomes the
 * tree root directly. Any other decoded object is wrapped under an "AMF Object" label. Both views
 * share one table setup that is tied to the transaction, and data that is not AMF produces a text
 * message instead of a tree.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDecoder;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.NotAMFException;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.EnumSet;

public class AMFBodyViewer extends AbstractAMFViewer {
    @Override
    public final String getTitle() {
        return "AMF";
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int type) {
        Object body = null;
        try {
            // An IOException here, including a NotAMFException from both decode modes, is turned
            // into an error viewer rather than propagated.
            body = decodeBody(transaction, type);
        } catch (IOException e) {
            return createErrorViewer(transaction, type, e);
        }
        // A null body means there were no decoded bytes to show, so no viewer is created.
        if (body == null)
            return null;
        else if (body instanceof AmfMessage) {
            return createTreeView((AmfMessage) body, transaction);
        } else {
            return createObjectView(body, transaction);
        }
    }

    @Override
    protected final ViewerComponent createErrorViewer(Transaction transaction, int type, Throwable t) {
        // Invalid AMF gets a user-facing hint, while every other failure uses the inherited error
        // viewer.
        if (t instanceof NotAMFException) {
            return createMessageViewer("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
        } else {
            return super.createErrorViewer(transaction, type, t);
        }
    }

    /**
     * Returns null when the transaction has no decoded body for this type; otherwise returns the
     * decoded object or throws.
     */
    protected final Object decodeBody(final Transaction transaction, int type) throws IOException {
        byte[] bytes = getDecodedBody(transaction, type);
        if (bytes != null) {
            AMFDecoder decoder = new AMFDecoder();
            try {
                return decoder.decode(bytes);
            } catch (NotAMFException e) {
                /* try fallback mode */
                try {
                    return decoder.decodeFallback(bytes);
                } catch (NotAMFException e2) {
                    // The caller sees the first mode's exception, not the fallback's, when both
                    // modes reject the bytes.
                    throw e; /* rethrow original exception */
                }
            }
        } else
            return null;
    }

    private ViewerComponent createTreeView(AmfMessage amfMessage, Transaction transaction) {
        DecodeResult amfMessageNode = new DecodeResult(amfMessage);

        final JTreeTable treeTable = new AmfTreeTable(amfMessageNode);
        configureTable(treeTable, amfMessageNode, transaction);

        /* Expand rows from the bottom up, down to row 3 */
        int rows = treeTable.getTree().getRowCount();
        // Expanding a row only inserts rows below it, so walking from the last row upward keeps
        // the lower indexes still to be visited pointing at the same rows.
        for (int i = rows - 1; i >= 3; i--) {
            treeTable.getTree().expandRow(i);
            treeTable.getTree().expandRow(i + 3);
        }

        return new ViewerComponent(treeTable);
    }

    private ViewerComponent createObjectView(Object object, Transaction transaction) {
        // The bare object gets a named parent node so the tree has a labelled root, just like the
        // message view.
        DecodeResult amfMessageNode = new DecodeResult(new NamedValue("AMF Object", object));

        final JTreeTable treeTable = new AmfTreeTable(amfMessageNode);
        configureTable(treeTable, amfMessageNode, transaction);
        return new ViewerComponent(treeTable);
    }

    /**
     * Shared by both views: it expands row 2 and installs the renderer and the mouse listener,
     * which is bound to the transaction.
     */
    protected static void configureTable(JTreeTable treeTable, DecodeResult amfMessageNode, Transaction transaction) {
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
        // The expansion listener is registered first, so it is notified of this initial expansion.
        treeTable.getTree().expandRow(2);
        treeTable.addMouseListener(new AMFTableMouseListener(transaction));
        treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
        TableUtils.applyTableOptions(treeTable, EnumSet.noneOf(TableOptions.class));
    }

}
