/*
 * Builds a bottom-tabbed chart view over one node selection. The constructor creates four table
 * models and a flow panel, wraps each in a borderless scroll pane and adds it as a tab. Later,
 * setNodes pushes each new selection to all five. The tab pane is the only component handed out,
 * and the models are kept in fields so setNodes can reach them. The NodeSelector given to the
 * constructor is passed on to the double-click listeners of the timeline, size and duration
 * tables.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickListener;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Chart viewer with five bottom tabs that all receive the same node selection.
 */
public class ChartPanel implements ModelNodeView
{
    /**
     * Each model is created by its add method in the constructor and is then fed only through
     * setNodes.
     */
    private ChartTimelineTableModel timelineModel;
    private ChartSizeTableModel sizeModel;
    private ChartDurationTableModel durationModel;
    private ChartTypeTableModel typeModel;
    private FlowChartPanel flowPanel;
    private JTabbedPane tabs;
    /**
     * Passed to the double-click listeners; the Types and Flow tabs receive none.
     */
    private NodeSelector session;

    public ChartPanel(NodeSelector session)
    {
        this.session = session;
        // The tabs appear in the order of the add calls below: Timeline, Sizes, Duration, Types,
        // Flow.
        this.tabs = new JTabbedPane(SwingConstants.BOTTOM);
        UIUtils.styleTabbedPaneWithScopeBar(this.tabs);
        // Stores this view on the tab pane under a client-property key, so code that holds only
        // the component can get back to the view.
        this.tabs.putClientProperty("myClientProperty", this);
        this.addTimelineTab();
        this.addSizeTab();
        this.addDurationTab();
        this.addTypeTab();
        this.addFlowTab();
    }

    private void addFlowTab()
    {
        // The flow panel goes straight into a scroll pane, with no table, renderers or mouse
        // listener.
        this.flowPanel = new FlowChartPanel();
        JScrollPane scrollPane = new JScrollPane(this.flowPanel);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Flow");
    }

    private void addTypeTab()
    {
        this.typeModel = new ChartTypeTableModel();
        // Two columns: column 0 is drawn by the mime type renderer and column 1 by the chart
        // renderer, so these indices have to match the model's column order.
        JTable table = new ChartJTable.TwoCol(this.typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        // Sizes passes 50 to this renderer; Timeline and Duration use its no-argument form.
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Types");
    }

    private void addDurationTab()
    {
        this.durationModel = new ChartDurationTableModel();
        // Same three-column layout as Timeline and Sizes: column 1 shows the transaction file name
        // and column 2 the chart bar, while column 0 keeps the table's default renderer.
        JTable table = new ChartJTable.ThreeCol(this.durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        // Double-clicks are resolved through the shared NodeSelector; only the Duration, Sizes and
        // Timeline tables get this listener.
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Duration");
    }

    private void addSizeTab()
    {
        this.sizeModel = new ChartSizeTableModel();
        JTable table = new ChartJTable.ThreeCol(this.sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Sizes");
    }

    private void addTimelineTab()
    {
        this.timelineModel = new ChartTimelineTableModel();
        JTable table = new ChartJTable.ThreeCol(this.timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Timeline");
    }

    @Override
    public final Component getComponent()
    {
        return this.tabs;
    }

    @Override
    public final void setNodes(ModelNode[] arr)
    {
        // No null check is made on the array; how null or an empty array is handled depends on
        // each view method.
        this.timelineModel.view(arr);
        this.sizeModel.view(arr);
        this.durationModel.view(arr);
        this.typeModel.view(arr);
        this.flowPanel.view(arr);
    }

    @Override
    public final void clear()
    {
    }

    @Override
    public final String getTitle()
    {
        return "Chart";
    }

    @Override
    public final boolean isAvailable()
    {
        return true;
    }

    /**
     * Every field stays null, so getComponent returns null and setNodes cannot be used.
     */
    public ChartPanel()
    {
    }
}
