/*
 * Keeps a view listening to the model nodes it shows and refreshes it when they change. setCurrent
 * moves model and descendant listeners from the old selection, either one node or a ModelNode
 * array, to the new one before storing it. All six listener callbacks funnel into scheduleRefresh,
 * which keeps at most one ModelRefreshTask queued on the Swing event thread. The three flags are
 * shared with that task and are read and written under this object's monitor.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

public abstract class ModelViewBase extends DeferredViewHolder implements ModelListener, ModelDescendantListener
{
    boolean refreshing;
    boolean refreshScheduled;
    boolean pendingRefresh;

    public ModelViewBase(NodeSelector selector)
    {
        super(selector);
    }

    @Override
    protected final void setCurrent(Object d)
    {
        Object current;

        // Listeners are detached before super.setCurrent runs, while getCurrent still returns the
        // old value. A value that is neither a ModelNode nor a ModelNode[] throws
        // ClassCastException.
        if ((current = getCurrent()) != null)
        {
            if (current instanceof ModelNode[])
            {
                removeListeners((ModelNode[])current);
            }
            else
            {
                ((ModelNode)current).removeModelListener(this);
                ((ModelNode)current).removeModelDescendantListener(this);
            }
        }

        if (d != null)
            if (d instanceof ModelNode[])
            {
                // Removing first means that re-selecting a node already listened to does not
                // register this view twice.
                removeListeners((ModelNode[]) d);
                addListeners((ModelNode[])d);
            }
            else
            {
                ((ModelNode)d).removeModelListener(this);
                ((ModelNode)d).removeModelDescendantListener(this);
                ((ModelNode)d).addModelListener(this);
                ((ModelNode)d).addModelDescendantListener(this);
            }

        super.setCurrent(d);
    }

    private void addListeners(ModelNode[] nodes)
    {
        ModelNode[] array = nodes;
        int length = nodes.length;

        ModelNode n;

        for (int i = 0; i < length; i++)
        {
            n = array[i];
            n.addModelListener(this);
            n.addModelDescendantListener(this);
        }
    }

    private void removeListeners(ModelNode[] nodes)
    {
        ModelNode[] array = nodes;
        int length = nodes.length;

        ModelNode n;

        for (int i = 0; i < length; i++)
        {
            n = array[i];
            n.removeModelListener(this);
            n.removeModelDescendantListener(this);
        }
    }

    private synchronized void scheduleRefresh()
    {
        // Example: three events before the task runs queue one task. An event that lands while
        // reapplyCurrent runs only sets pendingRefresh. An event that lands after scheduling but
        // before the run is dropped, because that run reads the latest state.
        if (!refreshScheduled)
        {
            refreshScheduled = true;
            SwingUtilities.invokeLater(new ModelRefreshTask(this));
        }
        else if (refreshing)
        {
            pendingRefresh = true;
        }
    }

    @Override
    public void modelChanged(ModelEvent event)
    {
        scheduleRefresh();
    }

    @Override
    public void modelChildAdded(ModelEvent event)
    {
        scheduleRefresh();
    }

    @Override
    public void modelChildRemoved(ModelEvent event)
    {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantAdded(ModelEvent event)
    {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantChanged(ModelEvent event)
    {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantRemoved(ModelEvent event)
    {
        scheduleRefresh();
    }
}
