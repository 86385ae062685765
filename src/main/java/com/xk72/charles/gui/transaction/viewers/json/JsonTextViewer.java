/*
 * Shows a transaction body as formatted JSON text. createViewer runs the body text through
 * JsonFormatter.format and gives the result to a JsonSyntaxViewer delegate. The delegate also
 * supplies the editor pane for mouse listeners.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JsonSyntaxViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;
import com.xk72.util.JsonFormatter;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public class JsonTextViewer extends JSONViewerSupport {

    protected AbstractContentViewer delegate;

    public JsonTextViewer() {
        this(false);
    }

    public JsonTextViewer(boolean readOnly) {
        delegate = new JsonSyntaxViewer(readOnly);
    }

    @Override
    public final String getTitle() {
        return "JSON Text";
    }

    @Override
    public ViewerComponent createViewer(Transaction item, int viewIndex) {
        String jsonText;
        String bodyText;
        // A null result from the formatter means no viewer is created.
        if ((jsonText = JsonFormatter.format(bodyText = getBodyText(item, viewIndex))) != null) {
            return delegate.setContentAndGetView(jsonText);
        }
        return null;
    }

    @Override
    public final Integer findHitOffset(ModelNodeHit hit) {
        // Only hits whose getWhere is 2 or 8 map to offset 0; any other location returns null.
        if (hit.getWhere() == 2 || hit.getWhere() == 8) {
            return 0;
        }
        return null;
    }

    @Override
    public final void showHit(ModelNodeHit hit) {
        // The selection is queued with invokeLater, so it runs on the Swing event thread after
        // pending events.
        SwingUtilities.invokeLater(new FindHitSelector(this, hit));
    }

    @Override
    public final void addMouseListener2(MouseListener listener) {
        // Listeners go on the delegate's editor pane, so clicks in the displayed text reach them.
        delegate.getEditorPane().addMouseListener(listener);
    }
}
