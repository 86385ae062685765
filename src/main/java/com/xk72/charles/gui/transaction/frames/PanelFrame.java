package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.AbstractNodePanel;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/**
 * Frame that shows a single panel, with no tabs. Subclasses set the panel and turn each shown
 * value into nodes for it.
 */
public abstract class PanelFrame extends DeferredViewHolder
{
    /**
     * Null until setPanel runs. getComponent, setNodes and clear all throw before then.
     */
    private AbstractNodePanel panel;
    /** The panel's title, for the view menu */
    protected String menuTitle;

    public PanelFrame(NodeSelector selector)
    {
        super(selector);
    }

    /**
     * A subclass must call this before the frame is shown.
     */
    protected final void setPanel(AbstractNodePanel panel)
    {
        this.panel = panel;
        // The title is read once, so later title changes on the panel do not reach the view menu.
        this.menuTitle = panel.getTitle();
    }

    protected final void setNodes(ModelNode[] nodes)
    {
        panel.setNodes(nodes);
    }

    /** Shows the value in the panel, usually through setNodes */
    protected abstract void setObject(Object object);

    protected abstract void addMenuItems(ViewMenu menu);

    @Override
    public final Component getComponent()
    {
        return panel.getComponent();
    }

    @Override
    protected final void display(Object value)
    {
        setObject(value);
    }

    @Override
    protected final void populateMenu(ViewMenu viewMenu)
    {
        addMenuItems(viewMenu);
    }

    @Override
    public void clear()
    {
        super.clear();
        // The superclass is cleared before the panel.
        panel.clear();
    }
}
