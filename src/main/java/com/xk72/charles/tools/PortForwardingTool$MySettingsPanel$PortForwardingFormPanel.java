/*
 * Edits one port-forwarding entry in a form dialog titled "Edit Port Forwarding". setValue loads
 * an entry into the protocol combo box and text fields. preSave checks that the port texts parse
 * as integers and that a remote host is present. save writes the field values back into the same
 * entry object that setValue received, so setValue must run before save. A checkbox guards the
 * local-address field, and its state decides whether an address is saved.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class PortForwardingTool$MySettingsPanel$PortForwardingFormPanel
        extends AbstractSettingsFormPanel<PortForwardingTool$PortForwardingConfiguration$PortForwarding> {
    /**
     * Holds only the TCP and UDP constants added in the constructor, which is why save can cast
     * the selected item back to String.
     */
    private final JComboBox<String> type = new JComboBox<>();
    private final JTextField sourcePort;
    private final JTextField endPort;
    private final JTextField destHost;
    private final JTextField destPort;
    final JTextField sourceAddress;
    final JCheckBox sourceAddressEnabled;
    final PortForwardingTool$MySettingsPanel settingsPanel;
    private PortForwardingTool$PortForwardingConfiguration$PortForwarding portForwarding;

    public PortForwardingTool$MySettingsPanel$PortForwardingFormPanel(PortForwardingTool$MySettingsPanel settingsPanel, Component ancestor) {
        super("Edit Port Forwarding", ancestor);
        this.settingsPanel = settingsPanel;
        type.addItem(PortForwardingTool$PortForwardingConfiguration$PortForwarding.TCP);
        type.addItem(PortForwardingTool$PortForwardingConfiguration$PortForwarding.UDP);
        sourcePort = new JTextField(6);
        endPort = new JTextField(6);
        destPort = new JTextField(6);
        destHost = new JTextField(20);
        sourceAddressEnabled = new JCheckBox("Listen on a specific address:");
        sourceAddress = new JTextField(20);
        // The field starts disabled; the item listener registered next on the checkbox gets this
        // form and the settings panel, and setValue later sets the checkbox from the entry.
        sourceAddress.setEnabled(false);
        sourceAddressEnabled.addItemListener(new PortForwardingSourceToggleListener(this, settingsPanel));
        JPanel panel = new JPanel(FormUtils.createDefaultFormLayout());
        panel.add(new JLabel("Protocol:"));
        panel.add(type, "grow 0");
        panel.add(new JLabel("Start port:"));
        // The layout constraint split 3 puts the start port, the End port label and the end port
        // field into one cell of the form row.
        panel.add(sourcePort, "split 3");
        panel.add(new JLabel("End port:"), "label");
        panel.add(endPort);
        panel.add(new JLabel("Remote host:"));
        panel.add(destHost);
        panel.add(new JLabel("Remote port:"));
        panel.add(destPort, "grow 0");
        panel.add(sourceAddressEnabled, "skip");
        panel.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
        panel.add(sourceAddress);
        add(panel);
        setHelp(ctx.getBundle().getString("tools.PortForwarding.editor.help"));
    }

    @Override
    public void setValue(PortForwardingTool$PortForwardingConfiguration$PortForwarding pf) {
        // Keeps the entry itself rather than a copy, so getValue returns it and save mutates it in
        // place.
        this.portForwarding = pf;
        type.setSelectedItem(pf.getType());
        // A null port becomes empty text, which preSave rejects for the start and remote ports but
        // allows for the end port.
        sourcePort.setText(pf.getSourcePort() != null ? pf.getSourcePort().toString() : null);
        endPort.setText(pf.getEndPort() != null ? pf.getEndPort().toString() : null);
        destHost.setText(pf.getDestHost());
        destPort.setText(pf.getDestPort() != null ? pf.getDestPort().toString() : null);
        sourceAddress.setText(pf.getSourceAddress());
        // The checkbox is ticked whenever the entry has a non-null source address, even an empty
        // one.
        sourceAddressEnabled.setSelected(pf.getSourceAddress() != null);
    }

    @Override
    public PortForwardingTool$PortForwardingConfiguration$PortForwarding getValue() {
        return portForwarding;
    }

    @Override
    public boolean preSave() throws SettingsException {
        try {
            // parseInt throws NumberFormatException on empty or non-numeric text such as "" or
            // "80a", and its message is reported against the Start Port field.
            Integer.parseInt(sourcePort.getText());
        } catch (Exception ex) {
            throw new SettingsException("Start Port", ex.getMessage());
        }
        // The end port is optional: empty text skips its check, and save then stores null for it.
        if (endPort.getText().length() > 0) {
            try {
                Integer.parseInt(endPort.getText());
            } catch (Exception ex) {
                throw new SettingsException("End Port", ex.getMessage());
            }
        }
        if (destHost.getText().length() == 0) {
            throw new SettingsException("Remote Host", "A remote host is required");
        }
        try {
            Integer.parseInt(destPort.getText());
        } catch (Exception ex) {
            throw new SettingsException("Remote Port", ex.getMessage());
        }
        // The superclass is consulted only after all four field checks have passed.
        return super.preSave();
    }

    @Override
    public boolean save() {
        portForwarding.setType((String)type.getSelectedItem());
        // Integer.valueOf depends on preSave having already parsed the same text; called without
        // that check, bad text would throw here.
        portForwarding.setSourcePort(Integer.valueOf(sourcePort.getText()));
        if (endPort.getText().length() > 0) {
            portForwarding.setEndPort(Integer.valueOf(endPort.getText()));
        } else {
            portForwarding.setEndPort(null);
        }
        portForwarding.setDestHost(destHost.getText());
        portForwarding.setDestPort(Integer.valueOf(destPort.getText()));
        // An unticked checkbox and an empty address both store null, so reloading the saved entry
        // shows the box unticked.
        String src = sourceAddressEnabled.isSelected() ? sourceAddress.getText() : null;
        if (src != null && src.length() > 0) {
            portForwarding.setSourceAddress(src);
        } else {
            portForwarding.setSourceAddress(null);
        }
        return true;
    }
}
