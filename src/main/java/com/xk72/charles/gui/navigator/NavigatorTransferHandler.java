/*
 * Drag-and-drop and clipboard transfer for navigators that carries finished transactions alongside
 * whatever the wrapped handler exports. On export, it captures the delegate's copy data through a
 * private clipboard and bundles it with the selected transactions in a CompositeTransferable.
 * After a move, it removes the exported transactions from their source. On import, it adds a clone
 * of each transaction to the target session; canImport also accepts the delegate's flavors, but
 * importData itself handles only transactions.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class NavigatorTransferHandler extends TransferHandler
{
    private static final Logger log = Logger.getLogger(NavigatorTransferHandler.class.getName());

    /**
     * Flavor under which the transaction list is offered; exportDone and importData both read a
     * List<Transaction> from it.
     */
    static final DataFlavor transactionFlavor = new DataFlavor(Transaction.class, "Transaction");

    /**
     * Optional handler whose own export travels in the composite; may be null.
     */
    private final TransferHandler delegate;
    private final Session session;

    public NavigatorTransferHandler(TransferHandler delegate, Session session)
    {
        this.delegate = delegate;
        this.session = session;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {
        if (support.isDataFlavorSupported(transactionFlavor))
        {
            // Transaction data is accepted whatever the drop location.
            return true;
        }
        else if (delegate != null && delegate.canImport(support))
        {
            return true;
        }

        return false;
    }

    @Override
    protected Transferable createTransferable(JComponent component)
    {
        Transferable tree = null;
        if (delegate != null)
        {
            int actions = delegate.getSourceActions(component);
            if ((actions & COPY) != 0)
            {
                // A private clipboard captures the delegate's COPY export without touching the
                // system clipboard.
                Clipboard clipboard = new Clipboard("dummy");
                delegate.exportToClipboard(component, clipboard, COPY);
                // Stays null when there is no delegate or it cannot copy; the composite then
                // carries only transactions.
                tree = clipboard.getContents(null);
            }
        }

        List<Transaction> selectedTransactions = getSelectedTransactions(component);

        return new CompositeTransferable(this, tree, selectedTransactions);

    }

    @Override
    protected void exportDone(JComponent component, Transferable data, int action)
    {
        // Only a move deletes the source transactions; a copy leaves them in place.
        if (action == MOVE)
        {
            try
            {
                List<Transaction> transactions = (List<Transaction>)data.getTransferData(transactionFlavor);
                for (Transaction transaction : transactions)
                {
                    transaction.remove();
                }
            }
            catch (UnsupportedFlavorException e)
            {
                log.log(Level.WARNING, "Error exporting transaction data", e);
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Error exporting transaction data", e);
            }
        }
    }

    private List<Transaction> getSelectedTransactions(JComponent component)
    {
        Navigator navigator = Navigator.fromSource(component);
        if (navigator != null)
        {
            // Needs the navigator's items to be ModelNode; getSelectedNodes builds a real array of
            // the item type, which is what lets this array cast succeed.
            ModelNode[] items = (ModelNode[])navigator.getSelectedNodes();
            if (items != null)
            {
                TransactionCollector collector = new TransactionCollector();
                collector.addNodes(items);

                List<Transaction> transactions = collector.getTransactions();
                // Unfinished transactions are dropped; for example, one COMPLETE, one BLOCKED and
                // one still in another status leave the first two.
                for (Iterator<Transaction> iter = transactions.iterator(); iter.hasNext(); )
                {
                    if (!isFinished(iter.next()))
                    {
                        iter.remove();
                    }
                }

                return transactions;
            }
        }

        // With no navigator or no selection, the result is an empty, immutable list.
        return Collections.emptyList();
    }

    @Override
    public int getSourceActions(JComponent paramJComponent)
    {
        // Both move and copy are offered for every component.
        return MOVE | COPY;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {
        try
        {
            if (support.isDataFlavorSupported(transactionFlavor))
            {
                List<Transaction> transactions = (List<Transaction>)support.getTransferable().getTransferData(transactionFlavor);
                for (Transaction transaction : transactions)
                {
                    // Each transaction is cloned so the target session gets its own copy; after a
                    // move, exportDone removes the originals.
                    Transaction clone = (Transaction)transaction.clone();
                    session.addTransaction(clone);
                }

                // True even when the list is empty.
                return true;
            }
            else
            {
                // Flavors accepted only through the delegate are not imported here.
                return false;
            }
        }
        catch (UnsupportedFlavorException e)
        {
            log.log(Level.WARNING, "Error importing transaction data", e);
        }
        catch (IOException e)
        {
            log.log(Level.WARNING, "Error importing transaction data", e);
        }

        // Read failures are logged and reported as a failed import.
        return false;
    }

    private static boolean isFinished(Transaction transaction)
    {
        ProxyEventStatus status = transaction.getStatus();
        // Only COMPLETE, EXCEPTION and BLOCKED count as finished; every other status counts as in
        // progress, and a null status would throw.
        switch (status)
        {
            case COMPLETE:
            case EXCEPTION:
            case BLOCKED:
                return true;
            default:
                return false;
        }
    }
}
