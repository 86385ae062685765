/*
 * Implements TableConfigurer with a configure method that does nothing, so any JTable passed to it
 * is left exactly as it was.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableConfigurer;

import javax.swing.JTable;

final class NoOpTableListener implements TableConfigurer {
    private ProtobufSettingsPanel$RegistryPanel registryPanel;

    NoOpTableListener(ProtobufSettingsPanel$RegistryPanel registryPanel) {
    }

    @Override
    public final void configure(JTable jTable) {
    }
}
