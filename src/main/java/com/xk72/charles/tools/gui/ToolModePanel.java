package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The "Enable" check box at the top of a tool's settings, optionally with a choice between all and
 * selected hosts. The tables and panels registered with it are enabled only while the tool is
 * enabled; the hosts table only while selected hosts is chosen as well.
 */
public class ToolModePanel {

    private final JPanel panel;
    private final JCheckBox cbEnabled;
    private final JRadioButton rbAllHosts;
    private final JRadioButton rbSelectedHosts;
    private JCheckBox cbDebugging;
    private LocationsTableHelper hostsHelper;

    /**
     * Components, tables and editors follow only the Enable check box, unlike hostsHelper, which
     * also needs selected hosts.
     */
    private final List<JComponent> components = new ArrayList<JComponent>();
    private final List<LocationsTableHelper> tables = new ArrayList<LocationsTableHelper>();
    private final List<SettingsTableEditor<?>> editors = new ArrayList<SettingsTableEditor<?>>();
    private final EventListenerList listeners = new EventListenerList();

    public ToolModePanel(String title, int modes) {
        this(title, modes, null);
    }

    /**
     * @param modes 1 for the enable check box only, 2 to add the choice between all and selected
     *              items
     * @param items what the selection applies to, such as "hosts"; null for "locations"
     */
    public ToolModePanel(String title, int modes, String items) {
        panel = new JPanel(FormUtils.createZeroInsetLayout(null, false, false));
        cbEnabled = new JCheckBox("Enable " + title);
        panel.add(cbEnabled);

        final ItemListener updater = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateState();
            }
        };
        cbEnabled.addItemListener(updater);

        // Any modes value above 1 adds the host choice; 1 or less shows only the Enable check box.
        if (modes > 1) {
            final String what = items != null ? items : "locations";
            rbAllHosts = new JRadioButton("All " + what);
            rbSelectedHosts = new JRadioButton("Only for selected " + what);
            final ButtonGroup group = new ButtonGroup();
            group.add(rbAllHosts);
            group.add(rbSelectedHosts);
            // All is chosen by default, matching a new configuration, whose useSelectedLocations
            // starts false.
            rbAllHosts.setSelected(true);
            panel.add(rbAllHosts, "gapleft 20");
            panel.add(rbSelectedHosts, "gapleft 20");
            // One listener is enough: in a ButtonGroup, choosing either button changes the state
            // of rbSelectedHosts, which fires it.
            rbSelectedHosts.addItemListener(updater);
        } else {
            rbAllHosts = null;
            rbSelectedHosts = null;
        }
        // Sets the initial enabled states; no change listener can be registered yet.
        updateState();
    }

    /**
     * The enable check box of a settings panel with a further check box to log what the tool does.
     */
    public ToolModePanel(SettingsPanel settingsPanel) {
        this(settingsPanel.getTitle(), 1);
        cbDebugging = new JCheckBox("Log each change to the error log");
        components.add(cbDebugging);
        panel.add(cbDebugging, "gapleft 20");
        // Runs again so the new debugging check box takes its enabled state from cbEnabled.
        updateState();
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isToolEnabled() {
        return cbEnabled.isSelected();
    }

    public void setToolEnabled(boolean enabled) {
        cbEnabled.setSelected(enabled);
        updateState();
    }

    public boolean isSelectedHosts() {
        // Always false when the panel was built without the host choice.
        return rbSelectedHosts != null && rbSelectedHosts.isSelected();
    }

    public void setSelectedHosts(boolean selectedHosts) {
        // Ignored when the panel has no host choice.
        if (rbSelectedHosts != null) {
            (selectedHosts ? rbSelectedHosts : rbAllHosts).setSelected(true);
            updateState();
        }
    }

    public boolean isDebugging() {
        return cbDebugging != null && cbDebugging.isSelected();
    }

    /**
     * Unlike the other setters, this neither updates the enabled states nor notifies listeners.
     */
    public void setDebugging(boolean debugging) {
        if (cbDebugging != null) {
            cbDebugging.setSelected(debugging);
        }
    }

    /**
     * Shows the table of selected hosts in this panel, below the choice of hosts.
     */
    public void setHostsHelper(LocationsTableHelper hostsHelper) {
        this.hostsHelper = hostsHelper;
        hostsHelper.addTo(panel, "gapleft 20");
        updateState();
    }

    /**
     * A table shown elsewhere that is enabled only while the tool is.
     */
    public void addTable(LocationsTableHelper table) {
        tables.add(table);
        updateState();
    }

    public void setTableEditor(SettingsTableEditor<?> editor) {
        editors.add(editor);
        updateState();
    }

    /**
     * @param selectedHostsOnly unused: the component is enabled while the tool is
     */
    public void addPanel(JComponent component, boolean selectedHostsOnly) {
        components.add(component);
        updateState();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    private void updateState() {
        final boolean enabled = cbEnabled.isSelected();
        // Without the host choice, the hosts table follows the Enable box alone; with it, selected
        // hosts must also be chosen. Example: enabled with All chosen leaves the table disabled
        // but the radio buttons enabled.
        final boolean hosts = enabled && (rbSelectedHosts == null || rbSelectedHosts.isSelected());
        if (rbAllHosts != null) {
            rbAllHosts.setEnabled(enabled);
            rbSelectedHosts.setEnabled(enabled);
        }
        if (hostsHelper != null) {
            hostsHelper.getTable().setEnabled(hosts);
        }
        for (JComponent c : components) {
            c.setEnabled(enabled);
        }
        for (LocationsTableHelper t : tables) {
            t.getTable().setEnabled(enabled);
        }
        for (SettingsTableEditor<?> e : editors) {
            e.setTableEnabled(enabled);
        }

        // Listeners are told after every update, even when nothing changed, including from
        // setToolEnabled and setSelectedHosts.
        final ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }
}
