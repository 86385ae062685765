package com.xk72.charles.gui.navigator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A view that shows the items of an ItemSource and keeps a selection of them. Selection changes go
 * to the ChangeListeners, with the navigator as the event source; actions dispatched to the
 * navigator go to its ActionListeners.
 */
public abstract class Navigator<T>
{
    /**
     * Set once in the constructor; getModel always returns this same source.
     */
    private final ItemSource<T> model;

    /**
     * Tasks run when an item cannot be selected yet.
     */
    protected final TaskRegistry<T> taskRegistry = new TaskRegistry<T>();

    /**
     * The item a select could not find yet, selected when the model inserts it.
     */
    protected final PendingSelection<T> pendingSelection = new PendingSelection<T>(this);

    /**
     * Copy-on-write lists let a listener register while a dispatch is running without disturbing
     * it. Each dispatch walks a snapshot.
     */
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

    private static final NavigatorFilter<Pattern> PATTERN_FILTER = new NavigatorFilter<Pattern>()
    {
        @Override
        public boolean accept(Pattern mask, String value)
        {
            // find matches the pattern anywhere in the value, so it need not cover the whole
            // string.
            return mask.matcher(value).find();
        }
    };

    /**
     * The mask is expected in lower case, as TextNodeFilter passes it.
     */
    private static final NavigatorFilter<String> TEXT_FILTER = new NavigatorFilter<String>()
    {
        @Override
        public boolean accept(String mask, String value)
        {
            // Only the value is lowered. An upper-case letter in the mask therefore never matches.
            return value.toLowerCase().indexOf(mask) >= 0;
        }
    };

    /**
     * The cast assumes the registry takes items of type T; the type argument is not checked at run
     * time.
     */
    @SuppressWarnings("unchecked")
    public Navigator(ItemSource<T> model)
    {
        this.model = model;
        // Models that run their tasks on each insert retry the pending selection.
        if (model instanceof TaskRegistry)
        {
            ((TaskRegistry<T>)model).addTask(pendingSelection);
        }
    }

    public abstract JComponent getComponent();

    /**
     * The item at the point in the component, or null.
     */
    public abstract T getItemAt(int x, int y);

    /**
     * The selected items, or null when nothing is selected.
     */
    public abstract T[] getSelectedNodes();

    public abstract void selectAt(int x, int y);

    public abstract boolean select(T item);

    public abstract boolean select(T[] items);

    /**
     * Subclasses choose which text of the item the filter tests against the mask.
     */
    protected abstract <S> boolean matches(NavigatorFilter<S> filter, S mask, T item);

    public ItemSource<T> getModel()
    {
        return model;
    }

    /**
     * False while the component is disabled, so automatic selection leaves it alone.
     */
    public boolean isSelectionEnabled()
    {
        // Selection is enabled exactly while the component is enabled.
        return getComponent().isEnabled();
    }

    public boolean matchesPattern(Pattern pattern, T item)
    {
        return matches(PATTERN_FILTER, pattern, item);
    }

    public boolean matchesText(String text, T item)
    {
        return matches(TEXT_FILTER, text, item);
    }

    public void addListener(ChangeListener listener)
    {
        changeListeners.add(listener);
    }

    public void addListener(ActionListener listener)
    {
        actionListeners.add(listener);
    }

    public void dispatchAction(ActionEvent event)
    {
        for (ActionListener listener : actionListeners)
        {
            listener.actionPerformed(event);
        }
    }

    protected void notifySelectionChanged()
    {
        // One event object is shared by all listeners.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners)
        {
            listener.stateChanged(event);
        }
    }

    /**
     * The navigator an event came from: the source itself, or the navigator stored on the source
     * component under "charles.Navigator". Null for anything else.
     */
    @SuppressWarnings("unchecked")
    public static <T> Navigator<T> fromSource(Object source)
    {
        if (source instanceof Navigator)
        {
            return (Navigator<T>)source;
        }
        else if (source instanceof JComponent)
        {
            Object navigator = ((JComponent)source).getClientProperty("charles.Navigator");
            if (navigator instanceof Navigator)
            {
                return (Navigator<T>)navigator;
            }
        }
        return null;
    }
}
