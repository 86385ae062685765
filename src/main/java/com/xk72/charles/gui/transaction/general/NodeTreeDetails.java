/*
 * Shows totals for a set of nodes as a two-column Name/Value tree table. The constructor builds
 * the root and model, then calls createNodes to attach the rows and store each one in a field.
 * setNodes computes a TransactionSummary over the given nodes and writes its counts, times,
 * duration and decoded sizes into those rows. Given null, it blanks every row below the root
 * instead. Either way the model is updated once at the end, and clear is simply setNodes(null).
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.lib.TransactionSummary;
import com.xk72.charles.model.ModelNode;

/**
 * Overview tree for one or more nodes: the totals of the transactions below them. Subclasses add
 * their own rows to rootNode in createNodes() before calling super.createNodes(), so those rows
 * come first.
 */
public abstract class NodeTreeDetails extends TransactionDetailsBase
{
    protected final DefaultTreeTableNode rootNode;
    private final DefaultTreeTableModel model;

    /**
     * Set in createNodes and written by setNodes. An override that skips super.createNodes leaves
     * these null, and setNodes with a non-null array would then throw NullPointerException.
     */
    private DefaultTreeTableNode requestsNode;
    private DefaultTreeTableNode completedNode;
    private DefaultTreeTableNode incompleteNode;
    private DefaultTreeTableNode failedNode;
    private DefaultTreeTableNode blockedNode;
    private DefaultTreeTableNode startNode;
    private DefaultTreeTableNode endNode;
    private DefaultTreeTableNode durationNode;
    private DefaultTreeTableNode requestSizeNode;
    private DefaultTreeTableNode responseSizeNode;

    protected NodeTreeDetails()
    {
        rootNode = new DefaultTreeTableNode();
        model = new DefaultTreeTableModel(rootNode);
        model.addColumn("Name");
        model.addColumn("Value");

        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers and constructor body and cannot rely on them.
        createNodes();
    }

    protected void createNodes()
    {
        requestsNode = new DefaultTreeTableNode("Requests");
        completedNode = new DefaultTreeTableNode("Completed");
        incompleteNode = new DefaultTreeTableNode("Incomplete");
        failedNode = new DefaultTreeTableNode("Failed");
        blockedNode = new DefaultTreeTableNode("Blocked");
        startNode = new DefaultTreeTableNode("Start");
        endNode = new DefaultTreeTableNode("End");
        durationNode = new DefaultTreeTableNode("Duration");
        requestSizeNode = new DefaultTreeTableNode("Request Size");
        responseSizeNode = new DefaultTreeTableNode("Response Size");

        rootNode.add(requestsNode);
        // Completed, Incomplete, Failed and Blocked are children of Requests; the other rows sit
        // directly under the root.
        requestsNode.add(completedNode);
        requestsNode.add(incompleteNode);
        requestsNode.add(failedNode);
        requestsNode.add(blockedNode);
        rootNode.add(startNode);
        rootNode.add(endNode);
        rootNode.add(durationNode);
        rootNode.add(requestSizeNode);
        rootNode.add(responseSizeNode);
    }

    @Override
    public final TreeTableModel getTreeTable()
    {
        return model;
    }

    @Override
    public void setNodes(ModelNode[] nodes)
    {
        // A null array leaves every row empty.
        if (nodes != null)
        {
            TransactionSummary summary = new TransactionSummary(nodes);

            requestsNode.setValue(summary.getTransactionCount());
            completedNode.setValue(summary.getCompletedCount());
            incompleteNode.setValue(summary.getIncompleteCount());
            // The Failed row shows the summary's exception count.
            failedNode.setValue(summary.getExceptionCount());
            blockedNode.setValue(summary.getBlockedCount());
            // A missing earliest start or latest end leaves the row blank instead of formatting
            // null.
            startNode.setValue(summary.getEarliestStartTime() != null ? formatDate(summary.getEarliestStartTime()) : "");
            endNode.setValue(summary.getLatestEndTime() != null ? formatDate(summary.getLatestEndTime()) : "");
            // Duration needs both ends. For example, a start time of 1000 ms and an end time of
            // 3500 ms pass 2500 to formatDuration; otherwise the row is blanked.
            if (summary.getEarliestStartTime() != null && summary.getLatestEndTime() != null)
                durationNode.setValue(formatter.formatDuration(summary.getLatestEndTime().getTime() - summary.getEarliestStartTime().getTime()));
            else
                durationNode.setValue("");
            // Shows the summary's decoded request and response size totals.
            requestSizeNode.setValue(formatter.formatSize(summary.getTotalDecodedRequestSize()));
            responseSizeNode.setValue(formatter.formatSize(summary.getTotalDecodedResponseSize()));
        }
        else
        {
            // Also blanks any rows added by a subclass, since clearValues walks everything under
            // the root.
            clearValues(rootNode);
        }

        // Redrawn once every value is set.
        model.update();
    }

    @Override
    public void clear()
    {
        setNodes(null);
    }

    static void clearValues(DefaultTreeTableNode node)
    {
        // Works depth-first: each child is blanked and then its own children. The node passed in
        // keeps its value, so calling this on rootNode leaves the root untouched.
        for (int i = 0; i < node.getChildCount(); i++)
        {
            DefaultTreeTableNode child = (DefaultTreeTableNode) node.getChildAt(i);
            child.setValue("");
            clearValues(child);
        }
    }
}
