/*
 * Shows the validation panel's table and turns a validator message into a highlight range in the
 * response text. setNodes expands the tree after each refresh. A mouse listener is attached for
 * the given selector. locateMessage walks the decoded response body line by line with
 * findLineBreak, using the three break sequences in LINE_BREAKS.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

public final class ValidationView extends GeneralPanel {
   static final String[] LINE_BREAKS;

   public ValidationView(TransactionDetailsBase nodePanel, NodeSelector selectionCallbacks) {
      super(nodePanel);
      // Listeners are refreshed before ValidationMouseListener is added to the same table.
      SelectionMouseListener.refreshListeners(this.table);
      this.table.addMouseListener(new ValidationMouseListener(this, selectionCallbacks));
   }

   @Override
   public final void setNodes(ModelNode[] nodes) {
      super.setNodes(nodes);
      // Expands the tree after the base class has rebuilt its contents; otherwise the new rows
      // would not be expanded.
      TreeSetup.expandAll(this.table.getTree(), true, 1);
   }

   @Override
   public final String getTitle() {
      return "Validation";
   }

   // Maps the message's line and column onto a highlight range in the decoded response body.
   static ModelNodeHit locateMessage(ValidatorTransaction transaction, ValidatorMessage message) {
      Transaction source = transaction.getSource();
      String body = source.getDecodedResponseBodyAsString();
      // A missing line becomes 0, so the loop below never advances and the first line is used. A
      // missing column becomes -1, which selects the whole-line branch.
      int line = message.getLine() != null ? message.getLine() : 0;
      int col = message.getCol() != null ? message.getCol() : -1;
      int currentLine = 1;
      int prevPos = 0;
      int nextPos = findLineBreak(body, LINE_BREAKS, 0);

      for(; line > currentLine && nextPos != -1; nextPos = findLineBreak(body, LINE_BREAKS, prevPos)) {
         ++currentLine;
         prevPos = nextPos;
      }

      // line is still greater than currentLine only when the body has fewer lines than the message
      // names; that case falls to the empty 0..0 range.
      if (line <= currentLine) {
         // The column is an offset from the line start. In the example above, column 1 gives 3 + 1
         // = 4, so one character, 'd', at 4..5 is highlighted. An offset past the body end
         // highlights the line's first character instead.
         if (col != -1) {
            if (prevPos + col < body.length()) {
               return new ModelNodeHit(transaction, 8, prevPos + col, prevPos + col + 1, body);
            } else {
               return new ModelNodeHit(transaction, 8, prevPos, prevPos + 1, body);
            }
         } else {
            // Without a column, the whole line up to and including its break is highlighted, or up
            // to the body end on the last line.
            nextPos = findLineBreak(body, LINE_BREAKS, prevPos);
            return nextPos != -1 ? new ModelNodeHit(transaction, 8, prevPos, nextPos, body) : new ModelNodeHit(transaction, 8, prevPos, body.length(), body);
         }
      } else {
         return new ModelNodeHit(transaction, 8, 0, 0, body);
      }
   }

   // Returns the index just past the earliest line break at or after startPos, or -1 if there is none.
   static int findLineBreak(String body, String[] lineBreaks, int startPos) {
      int pos = -1;
      String lineBreak = null;

      // Picks the break found at the lowest index. On a tie the earlier array entry wins, because
      // only a strictly smaller index replaces it.
      for(String element : lineBreaks) {
         int thisPos = body.indexOf(element, startPos);
         if (thisPos != -1 && (pos == -1 || thisPos < pos)) {
            pos = thisPos;
            lineBreak = element;
         }
      }

      // When nothing is found, pos is -1 and lineBreak is null, so -1 is returned unchanged.
      return pos + (lineBreak != null ? lineBreak.length() : 0);
   }

   static {
      // "\r\n" must precede "\r": for CRLF both match at the same index, and the tie rule keeps
      // "\r\n", so the pair counts as one break of length 2.
      LINE_BREAKS = new String[]{"\n", "\r\n", "\r"};
   }
}
