/*
 * Builds a two-column name/value tree table of the cookies found in a transaction's headers.
 * createViewer parses plain cookies and Set-Cookie entries from the same header fields and sorts
 * the Set-Cookie entries into permanent and session groups. Each cookie becomes a node through
 * addCookies, and addRow supplies its attribute rows. hasFlags offers the view only when a Cookie,
 * Set-Cookie or Set-Cookie2 header exists.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieBase;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CookieTreeViewer extends AbstractViewer {
    private static String cookieHeader = "Cookie";
    private static String setCookieHeader = "Set-Cookie";
    private static String setCookie2Header = "Set-Cookie2";
    /**
     * A new table is built and stored here on each createViewer call, so only the latest one is
     * kept.
     */
    private JTreeTable treeTable;

    @Override
    public final String getTitle() {
        return "_Cookies_";
    }

    @Override
    public final int getSelectedIndex() {
        return 4;
    }

    @Override
    public final int getIndex() {
        return 70;
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        Fields fields = ViewerUtils.getHeaders(transaction, flags);
        List cookies = CookieBase.parseCookies(fields);
        List setCookies = Cookie.parseSetCookies(fields);
        List permanentSetCookies = new ArrayList();
        List sessionSetCookies = new ArrayList();
        // A Set-Cookie entry with neither Max-Age nor Expires is a session cookie, and having
        // either one makes it permanent. Example: one cookie with Max-Age 3600 and one with no
        // lifetime put one entry in each list.
        for(Iterator cookieIterator = setCookies.iterator(); cookieIterator.hasNext();) {
            Cookie c = (Cookie)cookieIterator.next();
            if(c.getMaxAge() == null && c.getExpires() == null)
                sessionSetCookies.add(c);
            else
                permanentSetCookies.add(c);
        }

        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        // Plain cookies hang straight off the hidden root, ahead of the group nodes. Group nodes
        // are added only when their lists are non-empty, so no empty folder appears.
        addCookies(root, cookies);
        if(!permanentSetCookies.isEmpty()) {
            DefaultTreeTableNode permanentPart = new DefaultTreeTableNode("Permanent Cookies");
            addCookies(permanentPart, permanentSetCookies);
            root.add(permanentPart);
        }
        if(!sessionSetCookies.isEmpty()) {
            DefaultTreeTableNode sessionPart = new DefaultTreeTableNode("Session Cookies");
            addCookies(sessionPart, sessionSetCookies);
            root.add(sessionPart);
        }
        DefaultTreeTableModel treeTableModel = new DefaultTreeTableModel(root);
        treeTableModel.addColumn("Name");
        treeTableModel.addColumn("Value");

        // Before the normal layout runs, column 0 is grown by growColumnWidth with 5 and column 1
        // takes the remaining width.
        treeTable = new JTreeTable(treeTableModel) {
            @Override
            public void doLayout() {
                TableUtils.growColumnWidth(this, 0, 5);
                TableUtils.fillRemainingWidth(this, 1);
                super.doLayout();
            }
        };
        treeTable.getTree().setRootVisible(false);
        // Expand handles are shown only when a group node was added.
        treeTable.getTree().setShowsRootHandles(!permanentSetCookies.isEmpty() || !sessionSetCookies.isEmpty());
        treeTable.addMouseListener(new SelectionMouseListener(1, 0));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setTableHeader(null);
        configureTable(treeTable);
        // Every node is expanded, so cookie attributes are visible without clicking.
        TreeSetup.expandAll(treeTable.getTree(), true);
        return new ViewerComponent(treeTable);
    }

    /**
     * Each cookie becomes a name/value node. Only Cookie instances get attribute children, in the
     * fixed order Expires, Max Age, Domain, Path, Secure, Http Only, Comment.
     */
    private void addCookies(DefaultTreeTableNode root, List cookies) {
        for (Object cookie1 : cookies) {
            CookieBase cookie = (CookieBase) cookie1;
            DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[]{cookie.getValue()});
            if (cookie instanceof Cookie) {
                Cookie setCookie = (Cookie) cookie;
                addRow(cookieNode, "Expires", setCookie.getExpires());
                addRow(cookieNode, "Max Age", setCookie.getMaxAge());
                addRow(cookieNode, "Domain", setCookie.getDomain());
                addRow(cookieNode, "Path", setCookie.getPath());
                // These two flags appear only when set, with the text true.
                if (setCookie.isSecure()) addRow(cookieNode, "Secure", "true");
                if (setCookie.isHttpOnly()) addRow(cookieNode, "Http Only", "true");
                addRow(cookieNode, "Comment", setCookie.getComment());
            }
            root.add(cookieNode);
        }
    }

    private static void addRow(DefaultTreeTableNode cookieNodeNode, String part, String s) {
        // Null attributes are skipped, so absent values add no empty rows.
        if(s != null) cookieNodeNode.add(new DefaultTreeTableNode(part, new String[]{s}));
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        Fields fields = ViewerUtils.getHeaders(transaction, flags);
        if(fields != null) {
            // Any one of the three headers is enough, and a null header set means the view is not
            // offered.
            if(fields.get("Cookie") != null || fields.get("Set-Cookie") != null || fields.get("Set-Cookie2") != null) return true;
            else return false;
        } else return false;
    }
}
