package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.Transaction;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * For remembering the expanded state of entities in a tree/treetable
 */
public final class TreeExpansionState 
// end class definition
{
    /**
     * Weak keys let an entry drop out once its Transaction is no longer referenced elsewhere.
     */
    private final Map<Transaction,boolean[]> expansionByTransaction = new WeakHashMap<Transaction,boolean[]>();

    
    /**
     * Does nothing when the tree is null or no state was saved for this transaction.
     */
    public final void restoreExpansion(Transaction transaction, JTreeTable tree)
    // begin method restoreExpansion
    {
        if (tree != null)
        {
            boolean[] rows;
            if ( (rows = expansionByTransaction.get(transaction)) != null)
                TreeSetup.restoreExpandedRows(rows, tree.getTree());
        }
    } // end method restoreExpansion

    public final void saveExpansion(Transaction transaction, JTreeTable tree)
    // begin method saveExpansion
    {
        if (tree != null)
        {
            boolean[] rows = TreeSetup.saveExpandedRows(tree.getTree());
            // Replaces any earlier snapshot for the same transaction.
            expansionByTransaction.put(transaction, rows);
        }
    } // end method saveExpansion

} // end class definition
