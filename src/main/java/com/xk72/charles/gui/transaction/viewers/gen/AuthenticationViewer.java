/*
 * Builds a two-column tree of the authentication headers in a request or response. Headers are
 * read in this order: Authorization and Proxy-Authorization first, then WWW-Authenticate and
 * Proxy-Authenticate. Each header present adds a "Server" or "Proxy" node. Under that node sits a
 * parsed scheme node, or a ParseException line if parsing failed. Successfully parsed headers are
 * also kept in two maps keyed by header name; the maps, along with the transaction and type, are
 * fields refreshed by each createViewer call and cleared by reset.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationViewer extends AbstractViewer {
    protected JTreeTable table;
    protected Transaction transaction;
    protected int type;
    /**
     * Maps an authorization header name to its parsed value, holding only headers that parsed
     * without throwing.
     */
    protected Map<String, AuthorizationUtils.Authorization> authorizations;
    /**
     * Maps a challenge header name to its parsed value, under the same rule as the authorizations
     * map.
     */
    protected Map<String, AuthorizationUtils.Challenge> challenges;

    @Override
    public final boolean hasFlags(Transaction transaction, int type) {
        // Flags the tab whenever any of the four authentication headers is present; null headers
        // never flag it.
        Fields headers = ViewerUtils.getHeaders(transaction, type);
        return (headers != null && (headers.get("Authorization") != null
                || headers.get("WWW-Authenticate") != null
                || headers.get("Proxy-Authorization") != null
                || headers.get("Proxy-Authenticate") != null));
    }

    @Override
    public final String getTitle() {
        return "Authentication";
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
    public final ViewerComponent createViewer(Transaction transaction, int type) {
        this.transaction = transaction;
        this.type = type;
        Fields fields = ViewerUtils.getHeaders(transaction, type);
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        // createTable is a hook, so a subclass can supply a different model for the same root.
        DefaultTreeTableModel builder = createTable(root);
        builder.addColumn("Name");
        builder.addColumn("Value");
        // The maps are recreated on every call, so nothing parsed for an earlier transaction
        // carries over. The first field access assumes the headers are non-null, which hasFlags()
        // checks.
        authorizations = new HashMap<>();
        challenges = new HashMap<>();
        // These calls add children to the root in the order they run, so this sequence fixes the
        // order of rows in the tree.
        addAuthorization(root, "Server", fields, "Authorization");
        addAuthorization(root, "Proxy", fields, "Proxy-Authorization");
        addChallenge(root, "Server", fields, "WWW-Authenticate");
        addChallenge(root, "Proxy", fields, "Proxy-Authenticate");
        // On every layout pass, column 0 is sized through setColumnWidth and column 1 takes
        // whatever width remains.
        table = new JTreeTable(builder) {
            @Override
            public void doLayout() {
                TableUtils.setColumnWidth(this, 0, 5);
                TableUtils.fillRemainingWidth(this, 1);
                super.doLayout();
            }
        };
        // The placeholder root is hidden, so the "Server" and "Proxy" nodes appear as top-level
        // rows with their own handles.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setTableHeader(null);
        configureTable(table);
        // Everything is expanded after the tree is built, so each parsed parameter is visible
        // without clicking.
        TreeSetup.expandAll(table.getTree(), true);
        table.addMouseListener(new SelectionMouseListener(MouseEvent.BUTTON1, 0));
        return new ViewerComponent(table);
    }

    @Override
    public final void reset() {
        // Drops the transaction and the parsed maps, so nothing from the last viewed transaction
        // stays reachable through them.
        super.reset();
        transaction = null;
        challenges = null;
        authorizations = null;
    }

    /**
     * A missing header adds no node and no map entry.
     */
    private void addChallenge(DefaultTreeTableNode parent, String who, Fields fields, String headerName) {
        String challengeHeader = fields.get(headerName);
        AuthorizationUtils.Challenge challenge = parseChallenge(parent, who, challengeHeader);
        if (challenge != null)
            challenges.put(headerName, challenge);
    }

    private void addAuthorization(DefaultTreeTableNode parent, String who, Fields fields, String headerName) {
        String authorizationHeader = fields.get(headerName);
        AuthorizationUtils.Authorization authorization = parseAuthorization(parent, who, authorizationHeader);
        if (authorization != null)
            authorizations.put(headerName, authorization);
    }

    protected DefaultTreeTableModel createTable(DefaultTreeTableNode root) {
        return new DefaultTreeTableModel(root);
    }

    /**
     * The challenge header is trimmed before parsing, and a null header returns null without
     * touching the tree.
     */
    private static AuthorizationUtils.Challenge parseChallenge(DefaultTreeTableNode parent, String who, String challengeHeader) {
        if (challengeHeader != null) {
            DefaultTreeTableNode challengeNode = new DefaultTreeTableNode(who);
            String trimmed = challengeHeader.trim();
            try {
                AuthorizationUtils.Challenge challenge = AuthorizationUtils.parseChallengeHeader(trimmed);
                // The scheme is capitalised for the label, so a scheme of "digest" gives "Digest
                // Authentication Challenge".
                DefaultTreeTableNode realm = new DefaultTreeTableNode(capitalize(challenge.getScheme()) + " Authentication Challenge");
                // A generic challenge shows one row per parameter, or a single "Data" row holding
                // the whole value when there are no parameters.
                if (challenge instanceof AuthorizationUtils.GenericChallenge) {
                    AuthorizationUtils.GenericChallenge genericChallenge = (AuthorizationUtils.GenericChallenge) challenge;
                    if (genericChallenge.getParameters() != null)
                        for (AuthorizationUtils.NameValue parameter : genericChallenge.getParameters())
                            realm.add(new PropertyTreeTableNode(parameter.getName(), parameter, "value"));
                    else
                        realm.add(new PropertyTreeTableNode("Data", genericChallenge, "value"));
                    // A parse problem recorded inside the generic challenge still returns the
                    // challenge. It only adds the message and the raw value as extra rows.
                    if (genericChallenge.getParseException() != null) {
                        realm.add(new DefaultTreeTableNode("Parse Failed", genericChallenge.getParseException().getMessage()));
                        realm.add(new DefaultTreeTableNode("Data", genericChallenge.getValue()));
                    }
                }
                challengeNode.add(realm);
                parent.add(challengeNode);
                return challenge;
            } catch (ParseException pe) {
                challengeNode.add(new DefaultTreeTableNode("ParseException: " + pe.getMessage()));
                parent.add(challengeNode);
                return null;
            }
        } else
            return null;
    }

    /**
     * Unlike challenges, the authorization header is passed to the parser untrimmed.
     */
    private static AuthorizationUtils.Authorization parseAuthorization(DefaultTreeTableNode parent, String who, String authorizationHeader) {
        if (authorizationHeader != null) {
            DefaultTreeTableNode authNode = new DefaultTreeTableNode(who);
            try {
                AuthorizationUtils.Authorization authorization = AuthorizationUtils.parseAuthorizationHeader(authorizationHeader);
                DefaultTreeTableNode realm = new DefaultTreeTableNode(capitalize(authorization.getScheme()) + " Authentication");
                if (authorization instanceof AuthorizationUtils.BasicAuthorization) {
                    AuthorizationUtils.BasicAuthorization basicAuth = (AuthorizationUtils.BasicAuthorization) authorization;
                    realm.add(new PropertyTreeTableNode("User ID", basicAuth, "userId"));
                    // The Password row appears only when a password was parsed.
                    if (basicAuth.getPassword() != null)
                        realm.add(new PropertyTreeTableNode("Password", basicAuth, "password"));
                } else if (authorization instanceof AuthorizationUtils.GenericAuthorization) {
                    AuthorizationUtils.GenericAuthorization genericAuth = (AuthorizationUtils.GenericAuthorization) authorization;
                    if (genericAuth.getParameters() != null)
                        for (AuthorizationUtils.NameValue parameter : genericAuth.getParameters())
                            realm.add(new PropertyTreeTableNode(parameter.getName(), parameter, "value"));
                    else
                        realm.add(new PropertyTreeTableNode("Data", genericAuth, "value"));
                    if (genericAuth.getParseException() != null) {
                        realm.add(new DefaultTreeTableNode("Parse Failed", genericAuth.getParseException().getMessage()));
                        // When parameters are null, the "Data" row was already added above, so it
                        // is added here only in the parameter case to avoid a duplicate.
                        if (genericAuth.getParameters() != null)
                            realm.add(new PropertyTreeTableNode("Data", genericAuth, "value"));
                    }
                }
                authNode.add(realm);
                parent.add(authNode);
                return authorization;
            } catch (ParseException pe) {
                authNode.add(new DefaultTreeTableNode("ParseException: " + pe.getMessage()));
                parent.add(authNode);
                return null;
            }
        } else
            return null;
    }

    /**
     * Upper-cases only the first character, so "basic" becomes "Basic". An empty string is
     * returned as is.
     */
    private static String capitalize(String s) {
        if (s.length() > 0)
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        else
            return s;
    }
}
