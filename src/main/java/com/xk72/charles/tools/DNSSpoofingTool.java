package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.util.CollectionUtil;
import com.xk72.util.PublicCloneable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tool that resolves the configured host names to addresses of its own choosing in place of DNS.
 */
public class DNSSpoofingTool extends AbstractFilterTool {

    public DNSSpoofingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.name"));
    }

    /**
     * The panel and the filter both cast the tool's configuration to this class.
     */
    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return DNSSpoofingConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new DNSSpoofingFilter(this);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MySettingsPanel(getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    /**
     * Settings panel with the enable check box over a table of the spoofed host names and their
     * addresses, each added and edited in its own form.
     */
    class MySettingsPanel extends EnabledToolSettingsPanel<DNSSpoofingConfiguration> {
        /**
         * The table edits its own rows. populate writes them back only when the panel saves.
         */
        private final SpoofTableModel tableModel = new SpoofTableModel();

        public MySettingsPanel(String title) {
            super(title, CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.blurb"));
            setHelp(ctx.getBundle().getString("tools.DNSSpoofing.help"));

            SettingsTableEditor<DNSSpoof> editor = new SettingsTableEditor<>(new CheckableTableModel<>(tableModel));
            // New rows go through SpoofFormPanel, so preSave requires both fields before a row is
            // added.
            editor.setAddHandler(new SpoofFormPanel(this));
            editor.addTo(this);
            pMode.setTableEditor(editor);
        }

        @Override
        protected DNSSpoofingConfiguration getConfiguration() {
            return (DNSSpoofingConfiguration) DNSSpoofingTool.this.getConfiguration();
        }

        @Override
        protected DNSSpoofingConfiguration newConfiguration() {
            return new DNSSpoofingConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            DNSSpoofingTool.this.update();
        }

        /**
         * This replaces the whole spoof list and fires a single "spoofs" change.
         */
        @Override
        protected void populate(DNSSpoofingConfiguration configuration) {
            configuration.setSpoofs(tableModel.getRows());
        }

        @Override
        protected void importConfiguration(DNSSpoofingConfiguration configuration) {
            // Rows are copies, so edits reach the configuration only when the panel saves.
            tableModel.setRows(CollectionUtil.copyList(configuration.getSpoofs()));
        }
    }

    /**
     * Two column table of spoofs: the host name and the address it resolves to.
     */
    static class SpoofTableModel extends AbstractRowsTableModel<DNSSpoof> {

        /**
         * There are always two columns. getValueAt and getColumnName treat any index other than 0
         * as the address column.
         */
        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DNSSpoof spoof = rows.get(rowIndex);
            return columnIndex == 0 ? spoof.getName() : spoof.getAddress();
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Host Name" : "Address";
        }

        /**
         * A new row is enabled, and its name and address are null until the form saves them.
         */
        @Override
        public DNSSpoof newRow() {
            return new DNSSpoof();
        }
    }

    /**
     * Form for one spoof; save writes the fields into the object given to setValue.
     */
    static class SpoofFormPanel extends AbstractSettingsFormPanel<DNSSpoof> {
        private final JTextField name = new JTextField(20);
        private final JTextField address = new JTextField(20);
        /**
         * This is the spoof being edited. It is null until setValue is called.
         */
        private DNSSpoof spoof;

        public SpoofFormPanel(Component owner) {
            super("Edit DNS Spoof", owner);
            setHelp(ctx.getBundle().getString("tools.DNSSpoofing.editor.help"));

            JPanel body = new JPanel(FormUtils.createFormLayout());
            body.add(new JLabel("Host name:"));
            body.add(name);
            body.add(new JLabel("Address:"));
            body.add(address);
            add(body);
        }

        @Override
        public void setValue(DNSSpoof spoof) {
            // save writes into this same object, so the caller's row changes in place.
            this.spoof = spoof;
            // JTextField.setText(null) clears the field, so a new row with null values shows empty
            // boxes.
            name.setText(spoof.getName());
            address.setText(spoof.getAddress());
        }

        @Override
        public DNSSpoof getValue() {
            return spoof;
        }

        /**
         * Both fields are needed: the filter passes over a spoof with either one empty.
         */
        @Override
        public boolean preSave() throws SettingsException {
            // Only the length is checked, so a value made only of spaces passes.
            if (name.getText().length() == 0) {
                throw new SettingsException("Host Name", "Please enter the host name to spoof.");
            }
            if (address.getText().length() == 0) {
                throw new SettingsException("Address", "Please enter the address the host name resolves to.");
            }
            // Both fields are present here, but the superclass can still refuse the save.
            return super.preSave();
        }

        @Override
        public boolean save() {
            // Text is stored as typed, without trimming.
            spoof.setName(name.getText());
            spoof.setAddress(address.getText());
            return true;
        }
    }

    /**
     * The spoofed host names and the address each resolves to.
     */
    @XStreamAlias("dnsSpoofing")
    public static class DNSSpoofingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
        /**
         * The list starts empty. It is null only if setSpoofs(null) is called.
         */
        private List<DNSSpoof> spoofs = new ArrayList<>();

        public List<DNSSpoof> getSpoofs() {
            return spoofs;
        }

        public void setSpoofs(List<DNSSpoof> spoofs) {
            // The list is stored as given, not copied, so the caller and the configuration share
            // it.
            List<DNSSpoof> old = this.spoofs;
            this.spoofs = spoofs;
            firePropertyChange("spoofs", old, spoofs);
        }

        /**
         * Open connections to spoofed hosts are cut when the spoofs change, so the next request
         * connects to the new address.
         */
        @Override
        public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
            // This returns the live list, disabled spoofs included.
            return getSpoofs();
        }

        /**
         * A host name pattern (wildcards allowed) and the host name or IP address it resolves to.
         */
        @XStreamAlias("dnsSpoof")
        public static class DNSSpoof implements ClientSSLCertificateEntry, EnableableItem, PublicCloneable {
            private String name;
            private String address;
            private boolean enabled = true;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /**
             * A copy to edit in the settings panel; the strings are shared.
             */
            @Override
            public DNSSpoof clone() {
                try {
                    return (DNSSpoof) super.clone();
                } catch (CloneNotSupportedException e) {
                    // Cannot happen because the class implements Cloneable.
                    return null;
                }
            }

            /**
             * The host name pattern as a location on any protocol and port.
             */
            @Override
            public Location getLocation() {
                // A spoof with no name yet has no location.
                return name != null ? new Location(null, name) : null;
            }
        }
    }
}
