/*
 * Shows a multipart request or response body as a tree table: createViewer parses the row's body
 * with the Content-Type from its headers into a MultipartBody, wraps it in a
 * MultipartTreeTableModel and returns the table with its header as the column header. hasFlags
 * admits a transaction only when it has headers, those headers mark a multipart body, and a body
 * is present, checked in that order.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;

public class MultipartBodyViewer extends AbstractViewer {

  protected JTreeTable treeTable;

  @Override
  public final TransactionViewer.ViewerContentType getContentType() {
    return TransactionViewer.ViewerContentType.MULTIPART;
  }

  @Override
  public final String getTitle() {
    return "Multipart";
  }

  @Override
  public ViewerComponent createViewer(Transaction transaction, int row) {
    Fields headers = AbstractTransactionViewer.getHeaders(transaction, row);
    InputStream inputStream = getBodyStream(transaction, row);

    String contentType = ContentTypeUtils.getContentType(headers);
    MultipartTreeTableModel model;
    try {
      MultipartBody multipartBody = new MultipartBody(inputStream, contentType);
      model = new MultipartTreeTableModel(multipartBody);
    }
    catch(IOException e) {
      // A body that cannot be parsed shows a short message instead of the table.
      return createMessageViewer("Failed to decode Multipart body");
    }

    treeTable = new JTreeTable(model) {
      @Override
      public void doLayout() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.growColumnWidth(this, 1, 5);
        TableUtils.growColumnWidth(this, 2, 5);
        TableUtils.fillRemainingWidth(this, 3);
        super.doLayout();
      }
    };
    // The MultipartBody root is hidden so its parts appear as top-level rows; expand handles are
    // shown only when some part has children.
    treeTable.getTree().setRootVisible(false);
    treeTable.getTree().setShowsRootHandles(model.hasNestedChildren());
    treeTable.addMouseListener(new SelectionMouseListener(1, 0));
    treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
    registerView(treeTable);
    // The null secondary means no row header; the table header becomes the scroll pane's column
    // header.
    return new ViewerComponent(treeTable, null, treeTable.getTableHeader());
  }

  @Override
  public final boolean hasFlags(Transaction transaction, int flags) {
    Fields headers = AbstractTransactionViewer.getHeaders(transaction, flags);

    if(headers == null) {
      return false;
    }

    if(!MultipartBody.isMultipart(headers)) {
      return false;
    }

    if(!hasBody(transaction, flags)) {
      return false;
    }

    return true;
  }

}
