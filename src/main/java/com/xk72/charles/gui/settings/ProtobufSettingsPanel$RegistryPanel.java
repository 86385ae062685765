/*
 * Builds the Registry settings page: help text, a titled table editor over the registry table
 * model, and a listener that does nothing. Descriptors are added to or removed from the registry
 * as soon as rows change, so save has nothing left to write.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.SettingsTableEditor;

import java.io.File;

import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$RegistryPanel extends SettingsPanel {

        public ProtobufSettingsPanel$RegistryPanel() {
            super("Registry");

            setHelp(ctx.getBundle().getString("settings.protobuf.help"));

            ProtobufSettingsPanel$RegistryPanel$RegistryTableModel tableModel = new ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(this);

            SettingsTableEditor<File> aSectionCert = new SettingsTableEditor<>(tableModel, new NoOpTableListener(this), new TableRowSorter<>(tableModel));
            aSectionCert.setTitle(ctx.getBundle().getString("settings.protobuf.blurb"));
            aSectionCert.setAddHandler(null);

            aSectionCert.addTo(this);
        }

        @Override
        public boolean save() {
            return true;
        }

    }
