/*
 * Item listener that enables the reverse proxy form's source-address field only while the form's
 * source-address checkbox is selected.
 */
package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ReverseProxySourceToggleListener implements ItemListener {
   private ReverseProxiesTool$MySettingsPanel settingsPanel;
   private ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel formPanel;

   ReverseProxySourceToggleListener(ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel formPanel, ReverseProxiesTool$MySettingsPanel settingsPanel) {
      this.formPanel = formPanel;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      // Reads the checkbox on every change, so the field's enabled state always follows it.
      this.formPanel.sourceAddress.setEnabled(this.formPanel.sourceAddressEnabled.isSelected());
   }
}
