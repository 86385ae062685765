/*
 * Receives proxy connection and transaction callbacks and hands each to a small Runnable task that
 * updates the frame's activeTableModel later on the Swing event thread via
 * SwingUtilities.invokeLater. Transaction events are paired through a Boolean attribute stored on
 * the ProxyEvent under ActiveConnectionsFrame.lock. transactionConnect sets it to TRUE.
 * Completion, exception, block and cancel events are forwarded only while it is still TRUE, and
 * each resets it to FALSE, so each started transaction is ended at most once.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import javax.swing.SwingUtilities;

final class ActiveConnectionsListener extends ProxyAdapter {

    /**
     * Read by the task classes to reach activeTableModel.
     */
    final ActiveConnectionsFrame frame;

    ActiveConnectionsListener(ActiveConnectionsFrame frame) {
        this.frame = frame;
    }

    public final void connectionEstablished(Connection connection) {
        SwingUtilities.invokeLater(new ConnectionAddTask(this, connection));
    }

    public final void connectionTerminated(Connection connection) {
        SwingUtilities.invokeLater(new ConnectionRemovalTask(this, connection));
    }

    public final void connectedToRemote(ProxyEvent event) {
        // Events without a connection are dropped here, since every queued task looks its row up
        // by event.getConnection().
        if (event.getConnection() == null) return;
        SwingUtilities.invokeLater(new RemoteConnectionTask(this, event));
    }

    public final void transactionConnect(ProxyEvent event) {
        if (event.getConnection() == null) return;

        // A TRUE flag already present means this event was connected before, and that is treated
        // as an error rather than queued twice.
        if (isTracked(event)) {
            throw new IllegalStateException("Transaction connected twice?");
        }

        // Set on the calling thread before queuing, so a completion that arrives before the queued
        // task runs still sees the event as tracked.
        event.setAttribute(ActiveConnectionsFrame.lock, Boolean.TRUE);
        SwingUtilities.invokeLater(new TransactionStartedTask(this, event));
    }

    public final void transactionComplete(ProxyEvent event) {
        // Clearing the flag before queuing makes any later completion, exception, block or cancel
        // for the same event a no-op.
        if (isTracked(event)) {
            event.setAttribute(ActiveConnectionsFrame.lock, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionCompletedTask(this, event));
        }
    }

    /**
     * A missing attribute (null) and FALSE are both treated as untracked.
     */
    private static boolean isTracked(ProxyEvent event) {
        Boolean tracked = (Boolean) event.getAttribute(ActiveConnectionsFrame.lock);
        return tracked != null && tracked;
    }

    public final void transactionException(ProxyEvent event) {
        if (isTracked(event)) {
            event.setAttribute(ActiveConnectionsFrame.lock, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionCompleteTask(this, event));
        }
    }

    public final void transactionBlocked(ProxyEvent event) {
        if (isTracked(event)) {
            event.setAttribute(ActiveConnectionsFrame.lock, Boolean.FALSE);
            // A blocked transaction is ended in the table the same way as a completed one, because
            // TransactionBlockedTask calls transactionComplete.
            SwingUtilities.invokeLater(new TransactionBlockedTask(this, event));
        }
    }

    public final void cancelTransaction(ProxyEvent event) {
        if (isTracked(event)) {
            event.setAttribute(ActiveConnectionsFrame.lock, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionCancelledTask(this, event));
        }
    }
}
