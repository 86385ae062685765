/*
 * Shows a transaction's URL-encoded form body as a table of parsed fields. hasFlags decides
 * whether the viewer applies: headers must exist, a body must exist, and FormParser must judge the
 * headers form-encoded. createViewer decodes the body, parses it with the charset taken from the
 * headers, and swaps a new model into the one table this viewer owns. Because that table is
 * reused, every call replaces the fields shown for the previous transaction.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.FormParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.JTable;

public final class FormBodyViewer extends AbstractViewer {
   private final JTable bodyTable;

   public FormBodyViewer() {
      // The parser built with no input is only a placeholder until createViewer installs a real
      // model; the string names where this table's column layout is remembered.
      this.bodyTable = new MemoryJTable(new URLEncodedParserTableModel(new FormParser()), "URLEncodedBodyViewer.TABLE_COLUMN_STATES") {
         @Override
         protected void layoutColumns() {
            // Column 0 is widened by growColumnWidth with argument 5, and column 1 then takes
            // whatever width is left.
            TableUtils.growColumnWidth(this, 0, 5);
            TableUtils.fillRemainingWidth(this, 1);
         }
      };
      this.setViewportComponent(this.bodyTable);
      this.bodyTable.addMouseListener(new SelectionMouseListener(1, 0));
   }

   @Override
   public final ViewerContentType getContentType() {
      return ViewerContentType.URL_ENCODED;
   }

   @Override
   public final void addMouseListener2(MouseListener listener) {
      this.bodyTable.addMouseListener(listener);
   }

   @Override
   public final String getTitle() {
      return "Form";
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int index) {
      Fields fields;
      // Missing headers or a missing body return false before FormParser reads the content type,
      // so isFormEncoded never sees null fields here.
      if((fields = ViewerUtils.getHeaders(transaction, index)) != null && this.hasBody(transaction, index)) {
         return FormParser.isFormEncoded(fields);
      } else {
         return false;
      }
   }

   @Override
   public final ViewerComponent createViewer(Transaction transaction, int index) {
      Fields fields = ViewerUtils.getHeaders(transaction, index);
      byte[] body;
      if((body = this.getDecodedBody(transaction, index)) != null) {
         // new String(body) turns the bytes into text with the platform default charset; the
         // header charset is passed to the parser separately for decoding the encoded values.
         FormParser parser = new FormParser(new String(body), ContentTypeUtils.getCharset(fields));
         URLEncodedParserTableModel model = new URLEncodedParserTableModel(parser);
         this.bodyTable.setModel(model);
         // invalidate then validate makes the table lay out again for the new model's rows and
         // columns.
         this.bodyTable.invalidate();
         this.bodyTable.validate();
         return new ViewerComponent(this.bodyTable, null, this.bodyTable.getTableHeader());
      } else {
         // No decoded body means there is nothing to show, so null is returned instead of a
         // component.
         return null;
      }
   }
}
