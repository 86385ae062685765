/*
 * Panel of one check box per import or export option, plus a select-all box that owns them. The
 * constructor lays out every known option under three bold headings with all boxes disabled;
 * setOptions then enables and ticks exactly the options present, and getSelectedOptions reads back
 * the boxes that are both enabled and ticked.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class ImportExportDialog$MultiSelectListPanel extends EnableAwareJPanel
{
    /**
     * Starts checked, so each box registered in the constructor starts ticked as well.
     */
    final ImportExportDialog$SelectAllCheckBox selectAll = new ImportExportDialog$SelectAllCheckBox("Select all", true);

    public ImportExportDialog$MultiSelectListPanel(String action)
    {
        super(FormUtils.createZeroInsetLayout(null, true, true));

        add(FormUtils.createTextArea("Select the settings to " + action + ":"));
        add(selectAll, "gapy u");

        JPanel optionsPanel = new JPanel(new MigLayout("wrap,fill,ins u", "[fill,grow][fill,grow]", "[fill,grow]r[fill,grow]"));

        optionsPanel.add(FormUtils.createBoldLabel("Proxy"), "wrap");
        int i = 0;
        for (ConfigurationImportExport$Option<?> option : ConfigurationImportExport.getInstance().getOptions())
        {
            ImportExportDialog$OptionCheckBox checkBox = new ImportExportDialog$OptionCheckBox(option);
            checkBox.setEnabled(false);
            selectAll.register(checkBox);

            optionsPanel.add(checkBox, "gapx i");

            // Headings follow list position: after the 10th option a Tools heading starts a new
            // row and after the 21st a Preferences heading does, so options 1 to 10 fall under
            // Proxy, 11 to 21 under Tools and the rest under Preferences, relying on the order
            // getOptions returns.
            switch(++i)
            {
                case 10:
                    optionsPanel.add(FormUtils.createBoldLabel("Tools"), "newline u, wrap");
                    break;
                case 21:
                    optionsPanel.add(FormUtils.createBoldLabel("Preferences"), "newline u, wrap");
                    break;
            }
        }

        add(new JScrollPane(optionsPanel), "push, height 256lp");

        setEnabled(false);
    }

    public void setOptions(List<ConfigurationImportExport$Option<?>> options)
    {
        // An empty list leaves the panel disabled and, through the loop below, every box disabled
        // and unticked.
        setEnabled(!options.isEmpty());
        selectAll.setSelected(true);

        for (ImportExportDialog$OptionCheckBox checkBox : selectAll.getChildren())
        {
            if(options.contains(checkBox.getOption()))
            {
                checkBox.setEnabled(true);
                checkBox.setSelected(true);
            }
            else
            {
                checkBox.setEnabled(false);
                checkBox.setSelected(false);
            }
        }
    }

    public List<ConfigurationImportExport$Option<?>> getSelectedOptions()
    {
        List<ConfigurationImportExport$Option<?>> lst = new ArrayList<ConfigurationImportExport$Option<?>>();
        for (ImportExportDialog$OptionCheckBox checkBox : selectAll.children)
        {
            // Disabled boxes are skipped even if ticked, so options missing from the current
            // source are never returned.
            if(checkBox.isEnabled() && checkBox.isSelected())
            {
                lst.add(checkBox.getOption());
            }
        }
        return lst;
    }

}
