/*
 * Builds the tree-table viewers for JSON content. errorViewer parses the content, wraps it in the
 * model from the overridable createModel, builds a table with createTable and attaches a popup
 * mouse handler. Any exception in these steps returns the error viewer for the same transaction
 * and message instead.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeTableMouseHandler;
import com.xk72.charles.model.Transaction;

import java.util.EnumSet;

public abstract class AbstractJSONTreeViewer extends JSONViewerSupport {
   protected ViewerComponent errorViewer(Transaction transaction, int message, String content) {
      try {
         // parseJson removes comments and a surrounding callback call before parsing, so wrapped
         // responses also reach the tree.
         JSONTreeModel jsonModel = this.createModel(parseJson(content));
         JTreeTable treeTable = this.createTable(jsonModel);
         treeTable.addMouseListener(new TreeTableMouseHandler(this.getPopupMenu(transaction)));
         return new ViewerComponent(treeTable);
      } catch (Exception e) {
         return this.createErrorViewer(transaction, message, e);
      }
   }

   /**
    * The model over the parsed content; editors give an editable one.
    */
   protected JSONTreeModel createModel(Object rootObject) {
      return new JSONTreeModel(rootObject);
   }

   protected final JTreeTable createTable(JSONTreeModel jsonModel) {
      JTreeTable treeTable = new JsonTreeTable(this, jsonModel);
      treeTable.getTree().setRootVisible(false);
      treeTable.getTree().setShowsRootHandles(true);
      treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
      treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
      TableUtils.applyTableOptions(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
      Object root;
      // Rows are expanded only when the root is an object whose length() is below 2. Expansion
      // runs from the last row up, so the rows each expansion inserts land below the rows still to
      // be visited, and only the rows counted before the loop are opened.
      if ((root = jsonModel.getRoot()) instanceof JsonObjectNode && ((JsonObjectNode)root).getObject().length() < 2) {
         for(int x = treeTable.getTree().getRowCount() - 1; x >= 0; --x) {
            treeTable.getTree().expandRow(x);
         }
      }

      return treeTable;
   }
}
