/*
 * Edits the Set-Cookie headers of a response in a tree table. buildCookieTree keeps the cookie
 * list and wraps it in a CookieTreeTableModel that is given this editor. The modified flag is
 * cleared in createViewer and set through the static commit method. On a successful applyFilter,
 * the editor finishes open cell edits and, only if the flag is set, replaces every Set-Cookie
 * field with one per cookie in the list.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.proxy.http.HttpFields;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Response cookie_set editor
 */
@SuppressWarnings({"WeakerAccess", "NonJREEmulationClassesInClientCode"})
public final class SetCookieEditor extends SetCookieViewer {

  private Transaction transaction;

  // Set through commit(SetCookieEditor, boolean); commit writes headers back only when this is true.
  boolean modified;

  private int index;

  // The same list object given to CookieTreeTableModel; applyFilter turns it into headers.
  private List<Cookie> cookies;

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final ViewerComponent createViewer(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    // Cleared for each new view, so opening a response without editing it leaves its headers as
    // they were.
    modified = false;
    return super.createViewer(transaction, index);
  }

  @Override
  protected final TreeTableModel buildCookieTree(List<Cookie> cookies) {
    this.cookies = cookies;
    return new CookieTreeTableModel(this, cookies);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  protected final void configureTable(JTreeTable table) {
    // This bordered, centred text field edits the tree column; all other columns use
    // CompositeCellEditor.
    final JTextField textfield = new JTextField();
    textfield.setBorder(new LineBorder(Color.black));
    textfield.setHorizontalAlignment(SwingConstants.CENTER);
    textfield.setOpaque(true);

    table.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(textfield));
    table.setDefaultEditor(Object.class, new CompositeCellEditor());
    // Right-clicks open a menu of insert and delete actions for the cookies.
    table.addMouseListener(new TreeTablePopupListener(this, table));

    TableUtils.setupTable(table);
    TableUtils.fitColumns(table);
  }

  @Override
  public final boolean applyFilter(boolean showErrors) {
    if (! super.applyFilter(showErrors)) {
      return false;
    }
    // Pushes any cell still being edited into the model before the list is read.
    TableUtils.stopAllCellEditing(treeTable);
    // update the transaction object
    final Fields fields;
    // When nothing was modified, or there are no headers, the headers are left untouched and the
    // method still returns true.
    if (transaction != null && modified && (fields = ViewerUtils.getHeaders(transaction, index)) != null) {
      if (fields instanceof HttpFields) {
        // All existing Set-Cookie fields are dropped first, then one is added per cookie in list
        // order; an empty list leaves no Set-Cookie field.
        fields.removeField("Set-Cookie");
        for (final Cookie cookie : cookies) {
          fields.addField("Set-Cookie", Cookie.toHeaderValue(cookie));
        }
      } else {
        // Headers that are not HttpFields throw instead of returning false.
        throw new IllegalStateException("SetCookieEditor only supports HttpFields");
      }
    }
    return true;
  }

  // marks the cookies as modified; the flag argument is ignored
  static boolean commit(SetCookieEditor editor, boolean value) {
    // Sets the flag and always returns true.
    editor.modified = true;
    return true;
  }

}
