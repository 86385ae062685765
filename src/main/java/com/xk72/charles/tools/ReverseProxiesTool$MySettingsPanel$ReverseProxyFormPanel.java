/*
 * Form for editing one reverse proxy: setValue loads an entry into the fields, preSave checks that
 * both port fields hold integers, and save writes the fields back into that same entry object.
 * getValue returns the object passed to setValue, so edits happen in place. The layout places each
 * control after its label. The "skip" constraint puts the checkboxes in the control column, and
 * the local address field sits under its own checkbox.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel extends AbstractSettingsFormPanel<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> {
    /**
     * Owning settings panel; it is also handed to the toggle listener on the address checkbox.
     */
    final ReverseProxiesTool$MySettingsPanel settingsPanel;

    final JTextField sourceAddress;
    private final JTextField sourcePort = new JTextField(6);
    private final JTextField destHost = new JTextField(20);
    private final JTextField destPort = new JTextField(6);
    private final JCheckBox preserveHostHeader = new JCheckBox("Preserve host in header fields");
    private final JCheckBox rewriteRedirects = new JCheckBox("Rewrite redirects");
    final JCheckBox sourceAddressEnabled = new JCheckBox("Listen on a specific address:");

    private ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy;

    public ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(ReverseProxiesTool$MySettingsPanel settingsPanel, Component owner) {
        super("Edit Reverse Proxy", owner);
        this.settingsPanel = settingsPanel;

        // The address field starts disabled; the item listener added below is attached to its
        // checkbox, and the label is enable-aware on this field.
        sourceAddress = new JTextField(20);
        sourceAddress.setEnabled(false);
        sourceAddressEnabled.addItemListener(new ReverseProxySourceToggleListener(this, settingsPanel));

        JPanel body = new JPanel(FormUtils.createFormLayout());
        body.add(new JLabel("Local port:"));
        body.add(sourcePort, "grow 0");

        body.add(new JLabel("Remote host:"));
        body.add(destHost);
        body.add(new JLabel("Remote port:"));
        body.add(destPort, "grow 0");
        body.add(rewriteRedirects, "skip");
        body.add(preserveHostHeader, "skip");

        body.add(sourceAddressEnabled, "skip");
        body.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
        body.add(sourceAddress);

        add(body);

        setHelp(ctx.getBundle().getString("tools.ReverseProxies.editor.help"));
    }

    @Override
    public void setValue(ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy) {
        // The reference is kept, not copied, so save mutates the entry that the caller passed in.
        this.reverseProxy = reverseProxy;

        // A null port becomes setText(null), which leaves the field empty.
        sourcePort.setText(reverseProxy.getSourcePort() != null ? reverseProxy.getSourcePort().toString() : null);
        destHost.setText(reverseProxy.getDestHost());
        destPort.setText(reverseProxy.getDestPort() != null ? reverseProxy.getDestPort().toString() : null);
        rewriteRedirects.setSelected(reverseProxy.isRewriteRedirects());
        preserveHostHeader.setSelected(reverseProxy.isPreserveHostHeader());
        sourceAddress.setText(reverseProxy.getSourceAddress());
        // The checkbox is ticked only when the entry has an address, so the two controls start out
        // consistent.
        sourceAddressEnabled.setSelected(reverseProxy.getSourceAddress() != null);
    }

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy getValue() {
        return reverseProxy;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Each port only has to parse as an int. For text such as "abc" or "", the
        // NumberFormatException message is reported under "Local Port" or "Remote Port".
        try {
            Integer.parseInt(sourcePort.getText());
        } catch (Exception e) {
            throw new SettingsException("Local Port", e.getMessage());
        }
        try {
            Integer.parseInt(destPort.getText());
        } catch (Exception e) {
            throw new SettingsException("Remote Port", e.getMessage());
        }

        // The base class checks run only after both ports have parsed.
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Integer.valueOf repeats the parse that preSave already passed, so it relies on preSave
        // running first.
        reverseProxy.setSourcePort(Integer.valueOf(sourcePort.getText()));
        reverseProxy.setDestHost(destHost.getText());
        reverseProxy.setDestPort(Integer.valueOf(destPort.getText()));
        reverseProxy.setRewriteRedirects(rewriteRedirects.isSelected());
        reverseProxy.setPreserveHostHeader(preserveHostHeader.isSelected());

        // An unticked box stores null whatever the field holds. A ticked box with empty text also
        // stores null, so the next setValue shows the box unticked.
        String address = sourceAddressEnabled.isSelected() ? sourceAddress.getText() : null;
        if (address != null && address.length() > 0) {
            reverseProxy.setSourceAddress(address);
        } else {
            reverseProxy.setSourceAddress(null);
        }
        return true;
    }
}
