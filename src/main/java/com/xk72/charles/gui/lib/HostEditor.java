/*
 * Builds a form panel that edits a URL as separate protocol, host, port, path and query fields,
 * and converts between those fields and a Location. The optional fields are created only if the
 * constructor flags ask for them, and the others stay null, which setLocation and getLocation
 * check for. A focus listener on the host field lets a full URL typed there be split into the
 * other fields.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HostEditor {
    /**
     * Null when the protocol box is not shown; package-visible so the focus listener can fill
     * these fields.
     */
    JComboBox<String> protocolBox;
    final JTextField hostField;
    final JTextField portField;
    JTextField pathField;
    JTextField queryField;
    private final JPanel panel;

    public HostEditor() {
        this((String)null);
    }

    public HostEditor(String title) {
        this(title, true);
    }

    private HostEditor(String title, boolean showPathAndQuery) {
        this(title, true, true);
    }

    public HostEditor(String title, boolean showPathAndQuery, boolean showProtocol) {
        this.panel = new JPanel(FormUtils.createLabelFormLayout("ins " + UIUtils.getPanelLayoutConstraints()));
        // Called before any field is created, so an override sees only the empty panel, and a
        // subclass's own field initializers have not run yet.
        this.configurePanel(this.panel);
        if (showProtocol) {
            this.protocolBox = new JComboBox<>();
        }
        this.hostField = new JTextField(20);
        this.portField = new JTextField(6);
        if (showPathAndQuery) {
            this.pathField = new JTextField(20);
            this.queryField = new JTextField(20);
        }
        if (showProtocol) {
            this.protocolBox.setEditable(true);
            // A null first entry lets the protocol stay unset, and because the box is editable
            // other protocols can be typed in.
            this.protocolBox.addItem(null);
            this.protocolBox.addItem("http");
            this.protocolBox.addItem("https");
            this.panel.add(new JLabel("Protocol:"), "label");
            this.panel.add(this.protocolBox, "grow 0");
        }
        this.panel.add(new JLabel("Host:"), "label");
        this.panel.add(this.hostField);
        this.panel.add(new JLabel("Port:"), "label");
        this.panel.add(this.portField, "grow 0");
        if (showPathAndQuery) {
            this.panel.add(new JLabel("Path:"), "label");
            this.panel.add(this.pathField);
            this.panel.add(new JLabel("Query:"), "label");
            this.panel.add(this.queryField);
        }
        if (title != null) {
            UIUtils.setPanelTitle(this.panel, title);
        }
        // Added last, after every optional field exists, with the same flags so the listener fills
        // only fields that were created.
        this.hostField.addFocusListener(new UrlFieldFocusListener(this, showProtocol, showPathAndQuery));
    }

    /**
     * Hook for subclasses to adjust the panel; it does nothing by default.
     */
    protected void configurePanel(JPanel jPanel) {
    }

    private static void reset() {
    }

    public final JPanel getPanel() {
        return this.panel;
    }

    public final void setLocation(Location location) {
        // A null location is replaced by a new empty Location.
        if (location == null) {
            location = new Location();
        }
        if (this.protocolBox != null) {
            this.protocolBox.setSelectedItem(location.getProtocol());
        }
        this.hostField.setText(location.getHost());
        this.portField.setText(location.getPort());
        if (this.pathField != null) {
            this.pathField.setText(location.getPath());
        }
        if (this.queryField != null) {
            this.queryField.setText(location.getQuery());
        }
    }

    public final Location getLocation() {
        // Empty host, port, path or query text becomes null, as does any field that was not
        // created. For example host "example.com" with a blank port gives a Location whose port is
        // null.
        return new Location(this.protocolBox == null ? null : (String)this.protocolBox.getSelectedItem(), this.hostField.getText().length() > 0 ? this.hostField.getText() : null, this.portField.getText().length() > 0 ? this.portField.getText() : null, this.pathField == null || this.pathField.getText().length() <= 0 ? null : this.pathField.getText(), this.queryField == null || this.queryField.getText().length() <= 0 ? null : this.queryField.getText());
    }
}
