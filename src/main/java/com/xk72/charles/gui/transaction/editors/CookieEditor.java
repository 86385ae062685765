/*
 * Edits the cookies of a request in a two-column table. createViewer remembers the transaction and
 * index. createTableModel supplies an EditableCookieTableModel holding mutable NameValue pairs. A
 * popup listener on the table inserts and deletes rows through that model. On a successful
 * applyFilter, it finishes any open cell edit, rebuilds the cookie header from the rows in order,
 * and writes it into the transaction's headers.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieBuilder;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;
import com.xk72.charles.lib.cookies.NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.proxy.http.HttpFields;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JTable;

/**
 * Request cookie - Editor
 */
@SuppressWarnings({"WeakerAccess", "NonJREEmulationClassesInClientCode"})
public final class CookieEditor extends CookieViewer {

  // Set by createViewer; while null, commit writes nothing back.
  private Transaction transaction;

  // The index passed to ViewerUtils.getHeaders with the transaction on commit.
  private int index;

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void addMouseListener2(MouseListener mouseListener) {
    // intentionally does nothing
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final ViewerComponent createViewer(Transaction transaction, int index) {
    // Kept for applyFilter, which writes the edited cookies back to these headers.
    this.transaction = transaction;
    this.index = index;
    return super.createViewer(transaction, index);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  protected final CookieViewer.CookieTableModel createTableModel(List<NameValue> cookies) {
    // applyFilter casts the table's model to this type, so the two must stay in step.
    return new EditableCookieTableModel(cookies);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  protected final void configureTable(JTable table) {
    // Gives the table its right-click menu of insert and delete actions, which work on the
    // EditableCookieTableModel.
    table.addMouseListener(new CookieTablePopupListener(this, table));
    TableUtils.setupTable(table);
    TableUtils.fitColumns(table);
  }

  @Override
  public final boolean applyFilter(boolean showErrors) {
    if (! super.applyFilter(showErrors)) {
      return false;
    }
    // Finishes any cell still being edited so its text reaches the model through setValueAt;
    // without this, the last typed value would be missing from the rebuilt header.
    TableUtils.stopAllCellEditing(table);
    // update the transaction object
    final Fields fields;
    // With no transaction, or no headers for this index, nothing is written back and the method
    // still reports success.
    if (transaction != null && (fields = ViewerUtils.getHeaders(transaction, index)) != null) {
      if (fields instanceof HttpFields) {
        // The model's live list is read, so rows added, deleted or renamed in the table are all
        // included.
        final List<NameValue> cookies = ((EditableCookieTableModel) table.getModel()).getCookies();
        CookieBuilder builder = new CookieBuilder();
        // Each row becomes a Cookie carrying only its name and value, in table order.
        for (final NameValue cookie : cookies) {
          builder.add(new Cookie(cookie.getName(), cookie.getValue()));
        }
        // Replaces the cookie header as a whole with the value built from all rows.
        fields.setCookies(CookieBuilder.toHeaderValue(builder));
      } else {
        // Headers that are not HttpFields throw instead of returning false.
        throw new IllegalStateException("CookieEditor only supports HttpFields");
      }
    }
    return true;
  }

  public static class EditableCookieTableModel extends CookieViewer.CookieTableModel {

    public EditableCookieTableModel(List<NameValue> cookies) {
      super(cookies);
    }

    /**
     * Inserts a placeholder cookie at row and shifts later rows down; row may be 0 through the
     * current size. For example, with 3 cookies, addNewCookie(3) appends, and addNewCookie(0) puts
     * the new one first.
     */
    public void addNewCookie(int row) {
      getCookies().add(row, new NameValue("name", "value"));
      fireTableRowsInserted(row, row);
    }

    /**
     * Removes the cookie at row and tells the table that this one row has gone.
     */
    public void deleteCookie(int row) {
      getCookies().remove(row);
      fireTableRowsDeleted(row, row);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Both the name column and the value column can be edited in every row.
      return true;
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public void setValueAt(Object value, int row, int col) {
      // Column 0 sets the name; any other column sets the value.
      final String text = (String) value;
      try {
        if (col == 0) {
          ((NameValue) getCookies().get(row)).setName(text);
        } else {
          ((NameValue) getCookies().get(row)).setValue(text);
        }
      } catch (IllegalCookieValueException e) {
        // A rejected name or value is reported with the exception's reason and the text instead of
        // being thrown out of the table edit.
        final CharlesContext ctx = CharlesContext.getInstance();
        ctx.error("Illegal Cookie Value",
            String.format("%s - '%s'", e.getReason(), e.getValue()));
      }
    }

  }

}
