/*
 * Edits the external proxy configuration through a working list of servers, one per scheme in
 * SCHEMES, plus the enable switch and the bypass rules. Choosing a table row calls selectProtocol,
 * which loads that server into the single shared form. storeForm writes the form back into the
 * server at selected before another row is shown or anything is saved. Loading copies each
 * configured server into the working list, and saving copies the list back, after preSave has
 * checked each active server's host and port. updateForm keeps the form's enabled state in line
 * with the switch and the shown server.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.proxy.DecodeResult;
import com.xk72.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Settings panel for the upstream proxies: one proxy server per scheme, picked from a table and
 * edited below it, and the hosts that always go direct.
 */
public class ExternalProxySettingsPanel extends AbstractImportExportSettingsPanel<ExternalProxyConfiguration> {

    /**
     * SCHEMES and SCHEME_NAMES are parallel arrays. Index i is both a table row and a position in
     * servers, so the two orders must stay matched.
     */
    private static final String[] SCHEMES = { ProxyServer.SCHEME_HTTP, ProxyServer.SCHEME_HTTPS, ProxyServer.SCHEME_SOCKS };
    private static final String[] SCHEME_NAMES = { "Web Proxy (HTTP)", "Secure Web Proxy (HTTPS)", "SOCKS Proxy" };

    /** Working copies of the servers, in the order of SCHEMES, written back on save. */
    private final List<ExternalProxyConfiguration.ExternalProxyServer> servers = new ArrayList<ExternalProxyConfiguration.ExternalProxyServer>();
    /**
     * -1 means no server is shown in the form, and storeForm then writes nothing.
     */
    private int selected = -1;

    private final JCheckBox bEnabled = new JCheckBox("Use external proxy servers");
    final JTable protocolsTable;
    private final JLabel lProxyHost = new JLabel("Proxy server:");
    private final JTextField fProxyHost = new JTextField(20);
    private final JTextField fProxyPort = new JTextField(6);
    final JCheckBox bRequiresAuthentication = new JCheckBox("Proxy server requires a password");
    final JLabel lProxyDomain = new JLabel("Domain:");
    final JTextField fProxyDomain = new JTextField(20);
    final JLabel lProxyUsername = new JLabel("Username:");
    final JTextField fProxyUsername = new JTextField(20);
    final JLabel lProxyPassword = new JLabel("Password:");
    final JTextField fProxyPassword = new JPasswordField(20);
    final JLabel lProxyEditorHelp = new JLabel("The domain is only used for NTLM authentication.");
    /** The domain is only asked for on the web proxies; SOCKS has no NTLM authentication. */
    boolean showDomainEditor;
    private final JCheckBox bAlwaysBypassLocalhost = new JCheckBox("Always bypass external proxies for localhost");
    private final JTextArea bypassDomains = new JTextArea(3, 20);
    /**
     * A single listener instance is kept so updateForm can call it directly to reapply the
     * credential fields' state.
     */
    private final ExternalProxyStateListener authenticationListener = new ExternalProxyStateListener(this);

    public ExternalProxySettingsPanel() {
        super("External Proxy Settings");

        // The list is filled with empty placeholders first, so every scheme index is valid for the
        // table before any configuration is loaded.
        for (int i = 0; i < SCHEMES.length; i++) {
            servers.add(new ExternalProxyConfiguration.ExternalProxyServer());
        }

        protocolsTable = new JTable(new ProtocolsTableModel());
        protocolsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        protocolsTable.getSelectionModel().addListSelectionListener(new ProtocolSelectionListener(this));
        // Column 0 holds the narrow active checkbox, and column 1 takes the remaining width.
        TableUtils.setColumnWidth(protocolsTable, 0, 30);
        TableUtils.fillRemainingWidth(protocolsTable, 1);

        add(bEnabled);
        bEnabled.addActionListener(new ExternalProxyActionListener(this));
        add(new JScrollPane(protocolsTable), "height 80lp");

        add(lProxyHost, "split 3");
        add(fProxyHost, "growx");
        add(fProxyPort);
        add(bRequiresAuthentication);
        bRequiresAuthentication.addChangeListener(authenticationListener);
        add(lProxyUsername, "gap i, split 2");
        add(fProxyUsername, "growx");
        add(lProxyPassword, "gap i, split 2");
        add(fProxyPassword, "growx");
        add(lProxyDomain, "gap i, split 2");
        add(fProxyDomain, "growx");
        add(lProxyEditorHelp, "gap i");

        add(bAlwaysBypassLocalhost, "gapy u");
        add(new JLabel("Bypass external proxies for the following hosts:"));
        add(new JScrollPane(bypassDomains));
        add(FormUtils.createTextArea("Enter one host per line, e.g. *.local"));
    }

    @Override
    protected ExternalProxyConfiguration getConfiguration() {
        return ctx.getConfiguration().getExternalProxyConfiguration();
    }

    @Override
    protected ExternalProxyConfiguration newConfiguration() {
        return new ExternalProxyConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ExternalProxyConfiguration config) {
        // Storing first moves edits still in the form into servers before they are copied out.
        storeForm();
        config.setEnabled(bEnabled.isSelected());
        config.setAlwaysBypassLocalhost(bAlwaysBypassLocalhost.isSelected());
        config.setBypassDomains(ErrorMessages.split(bypassDomains.getText()));
        for (int i = 0; i < SCHEMES.length; i++) {
            // Each working server is copied into the configuration's mutable entry for its scheme.
            copy(servers.get(i), config.getConfigurations().get(SCHEMES[i]).getMutable());
        }
    }

    @Override
    protected void setPanelConfiguration(ExternalProxyConfiguration config) {
        bEnabled.setSelected(config.isEnabled());
        bAlwaysBypassLocalhost.setSelected(config.isAlwaysBypassLocalhost());
        bypassDomains.setText(ErrorMessages.join(config.getBypassDomains()));
        for (int i = 0; i < SCHEMES.length; i++) {
            copy(config.getConfigurations().get(SCHEMES[i]), servers.get(i));
        }
        // The form shows the first scheme again, without storing over the fresh copies.
        selected = -1;
        ((AbstractTableModel)protocolsTable.getModel()).fireTableDataChanged();
        // Selecting row 0 notifies the selection listener added in the constructor. Because
        // selected is already -1, a storeForm run from that change returns without writing old
        // form values over the copies just loaded.
        protocolsTable.getSelectionModel().setSelectionInterval(0, 0);
    }

    @Override
    protected void configurationUpdated() {
        // Runs after save has written the panel into the live configuration, so the proxy manager
        // applies the new servers.
        ctx.getProxyManager().applyExternalProxy();
    }

    /**
     * While external proxies are on, every active proxy needs a host and a port.
     */
    @Override
    public boolean preSave() throws SettingsException {
        // The form is stored first so the server on screen is checked with its latest edits.
        storeForm();
        // bEnabled is part of the loop condition, so nothing is checked while external proxies are
        // off, and inactive servers are skipped. An active server with host "" or a port of 0, -1
        // or 70000 fails, and the error names its scheme, for example "SOCKS Proxy".
        for (int i = 0; bEnabled.isSelected() && i < SCHEMES.length; i++) {
            final ExternalProxyConfiguration.ExternalProxyServer server = servers.get(i);
            if (server.isActive() && (server.getHost() == null || server.getHost().length() == 0 || server.getPort() <= 0 || server.getPort() > 65535)) {
                throw new SettingsException(SCHEME_NAMES[i], "Please enter the proxy server's host and a port between 1 and 65535.");
            }
        }
        return super.preSave();
    }

    /**
     * Shows the server of the given row in the form, after keeping the edits made to the one shown
     * before.
     */
    void selectProtocol(int row) {
        // The previous row must be stored before selected changes, or its edits would go into the
        // new row's server.
        storeForm();
        selected = row;
        final ProxyServer server = servers.get(row);
        fProxyHost.setText(server.getHost());
        // A port of 0 or below, such as the -1 stored for bad input, shows as an empty field.
        fProxyPort.setText(server.getPort() > 0 ? String.valueOf(server.getPort()) : "");
        bRequiresAuthentication.setSelected(server.isRequiresAuthentication());
        fProxyUsername.setText(server.getUsername());
        fProxyPassword.setText(server.getPassword());
        fProxyDomain.setText(server.getDomain());
        // showDomainEditor changes only after storeForm, so the old row is stored using the old
        // row's flag.
        showDomainEditor = !ProxyServer.SCHEME_SOCKS.equals(SCHEMES[row]);
    }

    /**
     * The server form is usable while external proxies are on and the shown server is active.
     */
    void updateForm() {
        final boolean enabled = bEnabled.isSelected();
        protocolsTable.setEnabled(enabled);
        // selected is -1 until a row is chosen, and that check comes before servers.get is
        // reached.
        final boolean editing = enabled && selected != -1 && servers.get(selected).isActive();
        lProxyHost.setEnabled(editing);
        fProxyHost.setEnabled(editing);
        fProxyPort.setEnabled(editing);
        bRequiresAuthentication.setEnabled(editing);
        // The credential fields follow the password checkbox, and are off with the whole form.
        if (editing) {
            // A synthetic change event from the password checkbox makes the listener set the
            // credential fields from the checkbox's current state.
            authenticationListener.stateChanged(new ChangeEvent(bRequiresAuthentication));
        } else {
            lProxyDomain.setEnabled(false);
            fProxyDomain.setEnabled(false);
            lProxyUsername.setEnabled(false);
            fProxyUsername.setEnabled(false);
            lProxyPassword.setEnabled(false);
            fProxyPassword.setEnabled(false);
            lProxyEditorHelp.setEnabled(false);
        }
    }

    private void storeForm() {
        if (selected == -1) {
            return;
        }
        final ExternalProxyConfiguration.ExternalProxyServer server = servers.get(selected);
        server.setHost(fProxyHost.getText().trim());
        try {
            // Text that is not a number, such as "80a", leaves the port at -1. preSave then
            // rejects that port if the server is active.
            server.setPort(prefToIntSafe(fProxyPort.getText().trim()));
        } catch (NumberFormatException e) {
            server.setPort(-1);
        }
        server.setRequiresAuthentication(bRequiresAuthentication.isSelected());
        server.setUsername(fProxyUsername.getText());
        server.setPassword(fProxyPassword.getText());
        // SOCKS servers always store a null domain, whatever the hidden field contains.
        server.setDomain(showDomainEditor ? fProxyDomain.getText() : null);
    }

    /**
     * Every field is copied, the active flag included, so the same method moves servers from the
     * configuration into the working list and back.
     */
    private static void copy(ProxyServer from, DecodeResult to) {
        to.setActive(from.isActive());
        to.setHost(from.getHost());
        to.setPort(from.getPort());
        to.setRequiresAuthentication(from.isRequiresAuthentication());
        to.setUsername(from.getUsername());
        to.setPassword(from.getPassword());
        to.setDomain(from.getDomain());
    }

    /**
     * One row per scheme: whether its proxy is used, and its name.
     */
    private class ProtocolsTableModel extends AbstractTableModel {

        public int getRowCount() {
            return SCHEMES.length;
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "" : "Proxy";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            return column == 0 ? Boolean.valueOf(servers.get(row).isActive()) : SCHEME_NAMES[row];
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // Only Boolean.TRUE activates the server. updateForm then runs so the form reacts
                // at once when the shown row's checkbox is toggled.
                servers.get(row).setActive(Boolean.TRUE.equals(value));
                updateForm();
            }
        }
    }
}
