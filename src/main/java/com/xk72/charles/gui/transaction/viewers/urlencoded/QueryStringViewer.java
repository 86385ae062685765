/*
 * Shows the query part of a transaction's file, everything after its first '?', as a table of
 * parsed name and value pairs. hasFlags applies the viewer only when the file exists and contains
 * a '?', and createViewer repeats that test before parsing. The query is parsed with the charset
 * from the transaction headers, and the resulting model replaces the one in the single table this
 * viewer keeps. getSelectedIndex and getIndex return fixed values for the surrounding viewer
 * framework.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.FormParser;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JTable;

public final class QueryStringViewer extends AbstractViewer {
  private final JTable queryTable;

  public QueryStringViewer() {
    // The table is built with a parser that has no input, so it shows nothing until
    // createViewer installs a model. The string is this table's column-state key.
    this.queryTable = new MemoryJTable(new URLEncodedParserTableModel(new FormParser()), "URLEncodedQueryViewer.TABLE_COLUMN_STATES") {
      @Override
      protected void layoutColumns() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 1);
        // After the two columns are sized, the table's standard doLayout still runs.
        super.doLayout();
      }
    };

    this.setViewportComponent(this.queryTable);
    this.queryTable.addMouseListener(new SelectionMouseListener(1, 0));
  }

  @Override
  public final void addMouseListener2(MouseListener mouseListener) {
    this.queryTable.addMouseListener(mouseListener);
  }

  @Override
  public final String getTitle() {
    return "Query String";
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
  public final boolean hasFlags(Transaction transaction, int index) {
    // A null file, or one with no '?', returns false, so a path like "/a" gets no query tab while
    // "/a?" does.
    return transaction.getFile() != null && transaction.getFile().indexOf('?') != -1;
  }

  @Override
  public final ViewerComponent createViewer(Transaction transaction, int index) {
    if (transaction.getFile() != null && transaction.getFile().indexOf('?') != -1) {
      String file = transaction.getFile();
      // Adding 1 skips the '?' itself; for "/a?x=1&y=2" queryStart is 3 and the query is
      // "x=1&y=2", and for "/a?" the query is empty. Any later '?' stays inside the query.
      int queryStart = file.indexOf('?') + 1;
      String query = file.substring(queryStart);
      FormParser parser = new FormParser(query, ContentTypeUtils.getCharset(this.getHeaders(transaction, index)));
      URLEncodedParserTableModel model = new URLEncodedParserTableModel(parser);
      this.queryTable.setModel(model);
      this.queryTable.invalidate();
      this.queryTable.validate();
      return new ViewerComponent(this.queryTable, null, this.queryTable.getTableHeader());
    } else {
      // Reached when hasFlags would also be false, so no component is made.
      return null;
    }
  }
}
