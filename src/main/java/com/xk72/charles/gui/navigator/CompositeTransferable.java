/*
 * Drag-and-drop payload that offers the navigator's transactions under transactionFlavor,
 * alongside whatever flavors a delegate Transferable offers. Each method checks transactionFlavor
 * before consulting the delegate, so that flavor is always answered from the transaction list. A
 * null delegate leaves transactionFlavor as the only flavor.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * The component's own export (if any) plus the dragged transactions under transactionFlavor.
 */
final class CompositeTransferable implements Transferable
{
    private final NavigatorTransferHandler handler;
    private final Transferable delegate;
    private final List<Transaction> transactions;

    CompositeTransferable(NavigatorTransferHandler handler, Transferable delegate, List<Transaction> transactions)
    {
        this.handler = handler;
        this.delegate = delegate;
        this.transactions = transactions;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // With no delegate the result has one entry. For example, a delegate with two flavors
        // gives three, with transactionFlavor at index 0 and therefore listed first.
        DataFlavor[] delegateFlavors = delegate != null ? delegate.getTransferDataFlavors() : new DataFlavor[0];
        DataFlavor[] flavors = new DataFlavor[delegateFlavors.length + 1];
        flavors[0] = NavigatorTransferHandler.transactionFlavor;
        System.arraycopy(delegateFlavors, 0, flavors, 1, delegateFlavors.length);
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        if (NavigatorTransferHandler.transactionFlavor.equals(flavor))
        {
            return true;
        }
        return delegate != null && delegate.isDataFlavorSupported(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (NavigatorTransferHandler.transactionFlavor.equals(flavor))
        {
            // The list held by this object is returned directly.
            return transactions;
        }
        else if (delegate != null)
        {
            return delegate.getTransferData(flavor);
        }
        // Reached only when there is no delegate and the flavor is not transactionFlavor.
        throw new UnsupportedFlavorException(flavor);
    }
}
