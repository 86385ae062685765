/*
 * Shows a transaction body as a CSS text view. The static block maps the "text/css" content type
 * to CssSyntaxKit once, when the class loads, so the CssViewer built in the constructor can use
 * it. hasFlags decides whether the viewer applies, and createViewer passes the body text through
 * SimpleFormatter.format before building the content view.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.util.css.SimpleFormatter;
import com.xk72.util.lexar.CssSyntaxKit;

import de.sciss.syntaxpane.DefaultSyntaxKit;

public class CssBodyViewer extends ContentViewerBase {

    static {
        // Runs before any constructor, so every CssViewer created below already finds this
        // registration.
        DefaultSyntaxKit.registerContentType("text/css", CssSyntaxKit.class.getName());
    }

    public CssBodyViewer() {
        this(false);
    }

    protected CssBodyViewer(boolean readOnly) {
        super(new CssViewer(readOnly));
    }

    @Override
    public final TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.CSS;
    }

    @Override
    public final String getTitle() {
        return "CSS";
    }

    @Override
    public final boolean hasFlags(Transaction item, int viewIndex) {
        String string;
        // The match is an exact, case-sensitive comparison with "text/css". A null MIME type or a
        // missing body means the viewer does not apply.
        if ((string = ViewerUtils.getMimeType(item, viewIndex)) != null && string.equals("text/css")) {
            if (hasBody(item, viewIndex)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ViewerComponent createViewer(Transaction item, int viewIndex) {
        String bodyText;
        // With no body text the method returns null and no component is built.
        if ((bodyText = getBodyText(item, viewIndex)) != null) {
            return createContentView(SimpleFormatter.format(bodyText));
        }
        return null;
    }
}
