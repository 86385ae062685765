/*
 * Item listener that enables the form's source-address field only while the form's source-address
 * checkbox is selected.
 */
package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PortForwardingSourceToggleListener implements ItemListener {
   private PortForwardingTool$MySettingsPanel panel;
   private PortForwardingTool$MySettingsPanel$PortForwardingFormPanel formPanel;

   PortForwardingSourceToggleListener(PortForwardingTool$MySettingsPanel$PortForwardingFormPanel formPanel, PortForwardingTool$MySettingsPanel panel) {
      this.formPanel = formPanel;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      // Reads the checkbox state on every change, so enabled always follows selected.
      this.formPanel.sourceAddress.setEnabled(this.formPanel.sourceAddressEnabled.isSelected());
   }
}
