package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings panel for the focused hosts. Saving updates the focus configuration and tells the focus
 * manager, which refreshes the session views.
 */
public class FocusSettingsPanel extends SettingsPanel {
    private final FocusManager focusManager;
    private final LocationsTableHelper hostsTable;

    public FocusSettingsPanel(FocusManager focusManager) {
        super(CharlesContext.getInstance().getBundle().getString("settings.focussed.name"));
        this.focusManager = focusManager;
        // Only hosts are focused, so the path and query are neither shown nor edited.
        this.hostsTable = new LocationsTableHelper(new ArrayList<>(), false, true);
        this.hostsTable.setTitle("Focused hosts are shown at the top of the structure view, apart from all other hosts, and the sequence view can be limited to them.");
        this.hostsTable.addTo(this);
    }

    @Override
    protected void init() {
        List list;
        // Rows are shown sorted with LocationPatternComparator. save writes them back in table
        // order.
        Collections.sort(list = CollectionUtil.copyList(ctx.getConfiguration().getFocusConfiguration().getHosts().getLocationPatterns()), new LocationPatternComparator());
        this.hostsTable.getModel().setRows(list);
    }

    @Override
    public boolean save() {
        // The configuration has no setter for its hosts, so the live list is refilled.
        final LocationPatternConfiguration hosts = ctx.getConfiguration().getFocusConfiguration().getHosts();
        // The same list object is cleared and refilled, so removed rows go away and anything
        // holding the list sees the new hosts.
        hosts.getLocationPatterns().clear();
        hosts.getLocationPatterns().addAll(new LocationPatternConfiguration(this.hostsTable.getModel().getRows()).getLocationPatterns());
        // The manager is told only after the list is refilled, so it gets the saved hosts.
        this.focusManager.setHosts(hosts);
        return true;
    }
}
