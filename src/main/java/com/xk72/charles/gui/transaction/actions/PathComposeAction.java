/*
 * Opens a compose request for a path node: a GET of the path's URL with no body. It uses the
 * protocol version of a transaction found under the path when there is one.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.List;
import java.util.ListIterator;

public class PathComposeAction extends AbstractComposeAction {

    private Path path;

    public PathComposeAction(Path path) {
        // The session is found in a static helper because it is needed in the super call, before
        // fields exist; the path's parent chain must reach a Session.
        super("Compose", findSession((ModelNode) path));
        this.path = path;
    }

    private static Session findSession(ModelNode start) {
        while (!(start instanceof Session)) {
            start = start.getParent();
        }
        return (Session) start;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Transaction template = findTransaction(path);
            compose(path.toURL(), "GET", null, (template == null) ? null : template.getProtocolVersion());
        }
        catch (MalformedURLException ex) {
            // the path has no valid URL, so there is nothing to compose
        }
    }

    /**
     * Searches from the last child backwards, preferring a direct Transaction child over any
     * nested path, then recursing into sub-paths, also last first. For example, children [T1,
     * P(T2), T3] give T3, and children [P1(T2), P2(T4)] give T4.
     */
    private Transaction findTransaction(Path path) {
        List<ModelNode> children = path.getChildren();

        ListIterator<ModelNode> iterator = children.listIterator(children.size());
        while (iterator.hasPrevious()) {
            ModelNode node = iterator.previous();
            if (node instanceof Transaction) {
                return (Transaction) node;
            }
        }

        iterator = children.listIterator(children.size());
        while (iterator.hasPrevious()) {
            ModelNode node = iterator.previous();
            if (node instanceof Path) {
                Transaction transaction = findTransaction((Path) node);
                if (transaction != null) {
                    return transaction;
                }
            }
        }

        return null;
    }

}
