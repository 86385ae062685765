/*
 * Reloads the certificate panel's table model every time the component becomes visible, so the
 * table shows current data on each showing.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ReloadOnShowListener extends ComponentAdapter
{
    private ServerSSLCertificatesSettingsPanel panel;

    ReloadOnShowListener(ServerSSLCertificatesSettingsPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void componentShown(ComponentEvent e)
    {
        this.panel.tableModel.reload();
    }
}
