/*
 * Displays an array of certificates as a two-column tree table with Field and Value columns inside
 * a borderless scroll pane. The constructor builds the model and a table that recomputes its
 * column widths on every layout pass, and prepareTable applies the styling and selection
 * behaviour. setCertificates replaces the root's children with one node per certificate and hands
 * the root back to the model so the view is rebuilt. The root itself stays hidden, and its name
 * doubles as the panel title.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.GridLayout;
import java.security.cert.Certificate;
import java.util.EnumSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows a certificate chain as a tree table.
 */
public class CertificateChainPanel extends JPanel
{
    /**
     * One formatter is shared by every certificate node built in setCertificates.
     */
    private final ValueFormatter            formatter = new DefaultValueFormatter();
    /**
     * Children are rebuilt on each setCertificates call; its name "Certificates" is also reused as
     * the panel title.
     */
    private final DefaultTreeTableNode      root = new DefaultTreeTableNode("Certificates");
    private final DefaultTreeTableModel     model = new DefaultTreeTableModel(root);
    private final JTreeTable                table;

    /**
     * The array last passed to setCertificates, returned unchanged by getCertificates; null until
     * set or after passing null.
     */
    private Certificate[]                   certs;

    public CertificateChainPanel()
    {
        super(new GridLayout(1, 1));
        model.addColumn("Field");
        model.addColumn("Value", String.class);
        table = new JTreeTable(model)
        {
            @Override
            public void doLayout()
            {
                TableUtils.setColumnWidth(this, 0, 5);
                TableUtils.fillRemainingWidth(this, 1);
                super.doLayout();
            }
        };
        add(prepareTable(table));
        UIUtils.setPanelTitle(this, root.getName());
    }

    protected JScrollPane prepareTable(JTreeTable table)
    {
        UIUtils.styleTreeTable(table);
        TableUtils.applyTableOptions(table, EnumSet.noneOf(TableOptions.class));
        TreeSetup.expandAll(table.getTree(), true, 1);
        // With the root hidden, each certificate node shows as a top-level row, and
        // setShowsRootHandles gives those rows their own expand handles.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setShowVerticalLines(false);
        table.addMouseListener(new SelectionMouseListener(1));
        JScrollPane tableScroll = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(tableScroll);
        return tableScroll;
    }

    public Certificate[] getCertificates()
    {
        return certs;
    }

    /**
     * Clearing the children before re-adding stops repeated calls from accumulating nodes; null
     * just empties the tree, and returning this lets calls be chained.
     */
    public CertificateChainPanel setCertificates(Certificate[] certs)
    {
        this.certs = certs;
        root.removeAllChildren();
        if (certs != null)
        {
            for (Certificate cert : certs)
            {
                root.add(CertificateInfo.createCertificateNode(cert, formatter));
            }
        }
        // Refresh the model with the rebuilt root.
        model.setRoot(root);
        return this;
    }
}
