/*
 * Exposes a list of cookies as a two-column tree table of name and value, for editing inside a
 * SetCookieEditor. The root is a placeholder object whose children are the list's cookies, and
 * each cookie has seven property rows that getChild builds anew on every call. Every edit,
 * insertion or removal changes the held list in place and then calls
 * SetCookieEditor.commit(editor, true) so the editor picks up the change. An
 * IllegalCookieValueException raised by an edit is reported as an error, and that edit skips the
 * commit.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

/**
 * The cookie tree model handles the structure of the cookie tree as well as updates back to the editor
 * as a result of changes in the table.
 */
public final class CookieTreeTableModel extends com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel {

    /**
     * Passed to SetCookieEditor.commit after each change made through this model.
     */
    private SetCookieEditor editor;
    /**
     * Held as given by the constructor and not copied, so insertions and removals here change the
     * caller's list.
     */
    private List<com.xk72.charles.lib.cookies.Cookie> cookies;

    CookieTreeTableModel(SetCookieEditor editor, List cookies) {
        // The root is a bare Object that matters only by identity: getChildCount and getChild
        // recognise it with node==root.
        super(new Object());
        this.editor = editor;
        this.cookies = cookies;
    }

    private List<com.xk72.charles.lib.cookies.Cookie> getCookies() {
        return cookies;
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final String getColumnName(int column) {
        if (column==0) {
            return "Name";
        }
        return "Value";
    }

    @Override
    public final Class<?> getColumnClass(int column) {
        if (column==0) {
            return com.xk72.charles.gui.lib.treetable.TreeTableModel.class;
        }
        return Object.class;
    }

    @Override
    public final Object getValueAt(Object node, int column) {
        if (node instanceof com.xk72.charles.lib.cookies.Cookie) {
            switch(column) {
                // Column -1 is not a visible column; it lets callers fetch the cookie behind any
                // row, the cookie itself here and the owning cookie for a property row below.
                case -1:
                    return node;
                case 0:
                    return ((com.xk72.charles.lib.cookies.Cookie)node).getName();
                case 1:
                    return ((com.xk72.charles.lib.cookies.Cookie)node).getValue();
            }
        } else if (node instanceof CookieProperty) {
            switch(column) {
                case -1:
                    return ((CookieProperty)node).cookie;
                case 0:
                    return ((CookieProperty)node).getName();
                case 1:
                    return ((CookieProperty)node).getValue();
            }
        }
        // Unknown node types, and columns other than -1, 0 and 1, give null.
        return null;
    }

    @Override
    public final int getChildCount(Object node) {
        if (node==root) {
            return cookies.size();
        } else if (node instanceof com.xk72.charles.lib.cookies.Cookie) {
            // Must match the seven index cases, 0 to 6, in getChild.
            return 7;
        } else if (node instanceof CookieProperty) {
            return 0;
        }
        return 0;
    }

    @Override
    public final Object getChild(Object node, int index) {
        if (node==root) {
            return cookies.get(index);
        } else if (node instanceof com.xk72.charles.lib.cookies.Cookie) {
            switch(index) {
                // A new property object is built on each call, so asking twice for the same row
                // yields two distinct nodes that share this model and the parent cookie.
                case 0: return new ExpiresProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Expires");
                case 1: return new MaxAgeProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Max Age");
                case 2: return new DomainProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Domain");
                case 3: return new PathProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Path");
                case 4: return new BooleanProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Secure");
                case 5: return new HttpOnlyProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Http Only");
                case 6: return new CommentProperty(this, (com.xk72.charles.lib.cookies.Cookie) node, "Comment");
            }
        }
        return null;
    }

    /**
     * Maps both null and "" to null; any other string, even a single space, is returned unchanged.
     */
    static String emptyToNull(String s) {
        if (s==null || s.isEmpty()) {
            return null;
        }
        return s;
    }

    /**
     * The reverse mapping: null becomes "" and anything else is returned unchanged.
     */
    static String nullToEmpty(String s) {
        if (s==null) {
            return "";
        }
        return s;
    }

    @Override
    public final boolean isCellEditable(Object node, int column) {
        // Cookie rows are editable in both columns (name and value), property rows only in the
        // value column.
        if (node instanceof com.xk72.charles.lib.cookies.Cookie) {
            return true;
        } else if (node instanceof CookieProperty) {
            if (column==1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setValueAt(Object value, Object node, int column) {
        try {
            if (node instanceof com.xk72.charles.lib.cookies.Cookie) {
                // Cookie-row editors must supply a String here; column 0 renames the cookie and
                // column 1 replaces its value.
                String s = (String)value;
                if (column==0) {
                    ((com.xk72.charles.lib.cookies.Cookie)node).setName(s);
                } else if (column==1) {
                    ((com.xk72.charles.lib.cookies.Cookie)node).setValue(s);
                }
            } else if (node instanceof CookieProperty) {
                // Property rows store the value through their own setValue; column 0 holds the
                // fixed label and is ignored.
                if (column==1) {
                    ((CookieProperty)node).setValue(value);
                }
            }
            // Reached for any node once no exception was thrown, so the editor is committed even
            // when the column matched no branch.
            SetCookieEditor.commit(editor, true);
        } catch (IllegalCookieValueException e) {
            // A rejected value is shown with its reason through the application error display, and
            // the commit above is skipped.
            CharlesContext.getInstance().error(String.format("Illegal Cookie Value '%s' - %s", e.getValue(), e.getReason()));
        }
    }

    public final Object addCookie() {
        // Inserting at size() puts the new cookie last.
        return insertCookie(cookies.size());
    }

    private Object insertCookie(int index) {
        // Each new cookie starts as new_cookie with an empty value and a fresh attribute set,
        // ready to be edited in the table.
        final com.xk72.charles.lib.cookies.Cookie cookie = new com.xk72.charles.lib.cookies.Cookie("new_cookie", "", new com.xk72.charles.lib.cookies.CookieAttributes());
        cookies.add(index, cookie);
        // The insertion event fires after the list changes and before the commit, so the tree
        // shows the new row at the index just used.
        fireTreeNodesInserted(this, new Object[]{ root }, new int[]{index}, new Object[]{cookie});
        SetCookieEditor.commit(editor, true);
        return cookie;
    }

    public final Object insertCookieAfter(com.xk72.charles.lib.cookies.Cookie cookie) {
        // Inserts right after the first equal cookie; if the cookie is not in the list, indexOf
        // gives -1 and the new cookie goes to index 0.
        return insertCookie(cookies.indexOf(cookie)+1);
    }

    public final Object insertCookieBefore(com.xk72.charles.lib.cookies.Cookie cookie) {
        return insertCookie(cookies.indexOf(cookie));
    }

    public final void removeCookie(com.xk72.charles.lib.cookies.Cookie cookie) {
        int index;
        if ((index = cookies.indexOf(cookie)) >= 0) {
            // Only the first cookie equal to the argument is removed.
            cookies.remove(index);
        }

        fireTreeNodesRemoved(this, new Object[]{ root }, new int[]{index}, new Object[]{cookie});
        SetCookieEditor.commit(editor, true);
    }
}
