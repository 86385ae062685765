/*
 * Gives a model view a tabbed layout. The constructor builds and styles a JTabbedPane, and
 * getComponent hands that pane out as the view. Subclasses fill the pane by calling the add*Tab
 * helpers, each of which creates a panel from the session or from supplied details and appends its
 * component under the panel's title. A TabChangeListener calls reapplyCurrent on every selection
 * change, and addListeners pushes nodes only into the view behind the selected tab. clear forwards
 * to the general and summary panels once they exist.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionComponent;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.chart.ChartPanel;
import com.xk72.charles.gui.transaction.general.AbstractNodePanel;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.gui.transaction.summary.SummaryView;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public abstract class AbstractTabbedModelViewFrame extends ModelViewBase
{
    public JTabbedPane tabbedPane;
    ChartPanel chartPanel;
    protected AbstractNodePanel generalPanel;
    protected SummaryView summaryView;

    /**
     * These actions are built during field initialization, after the superclass constructor and
     * before the constructor body, so tabbedPane is still null when they are constructed.
     */
    protected final AbstractAction overviewAction = new ShowOverviewAction(this, "Overview");
    protected final AbstractAction summaryAction = new ShowSummaryAction(this, "Summary");
    protected final AbstractAction chartAction = new ShowChartAction(this, "Chart");

    public AbstractTabbedModelViewFrame(NodeSelector selector)
    {
        super(selector);
        tabbedPane = new JTabbedPane();

        UIUtils.styleTabbedPane(tabbedPane);

        // The listener is registered after styling. Swing selects the first tab added to an empty
        // pane and fires a change, so the first add*Tab call already triggers reapplyCurrent.
        tabbedPane.addChangeListener(new TabChangeListener(this));
    }

    @Override
    public final Component getComponent()
    {
        return tabbedPane;
    }

    protected final void addChartTab()
    {
        // Each call makes a new panel and appends another tab, and the field keeps only the latest
        // panel.
        chartPanel = new ChartPanel(session);

        tabbedPane.add(chartPanel.getComponent(), chartPanel.getTitle());
    }

    protected final void addSummaryTab()
    {
        summaryView = new SummaryView(session);

        tabbedPane.add(summaryView.getComponent(), summaryView.getTitle());
    }

    protected final void addGeneralTab(TransactionDetailsBase details)
    {
        generalPanel = new GeneralPanel(details);

        tabbedPane.add(generalPanel.getComponent(), generalPanel.getTitle());
    }

    @Override
    public void clear()
    {
        super.clear();
        // Panels stay null until their add*Tab helper runs, so only tabs that exist are cleared.
        if (generalPanel != null)
            generalPanel.clear();
        if (summaryView != null)
            summaryView.clear();
    }

    protected final void addListeners(ModelNode[] nodes)
    {
        Object clientProperty;

        // Requires a selected tab whose component carries a ModelNodeView or a
        // TransactionComponent (the request and response tabs) under "myClientProperty". A missing
        // property throws IllegalArgumentException, and with no tab selected the call fails before
        // that check.
        if ((clientProperty = ((JComponent)tabbedPane.getSelectedComponent()).getClientProperty("myClientProperty")) instanceof ModelNodeView)
            ((ModelNodeView)clientProperty).setNodes(nodes);
        else if (clientProperty instanceof TransactionComponent)
            ((TransactionComponent)clientProperty).setNodes(nodes);
        else
            throw new IllegalArgumentException("Tabbed pane component not created by an AbstractTabbedModelViewFrame");
    }
}
