/*
 * Pairs a checkbox, captioned with an import/export option's display name, with that option, so
 * code reading the ticked boxes gets each option back through getOption.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport$Option;

import javax.swing.JCheckBox;

/**
 * Checkbox for one import/export option, captioned with the option's display name.
 */
class ImportExportDialog$OptionCheckBox extends JCheckBox
{
    private final ConfigurationImportExport$Option<?> option;

    public ImportExportDialog$OptionCheckBox(ConfigurationImportExport$Option<?> option)
    {
        super(option.getDisplayName());
        this.option = option;
    }

    public ConfigurationImportExport$Option<?> getOption()
    {
        return option;
    }
}
