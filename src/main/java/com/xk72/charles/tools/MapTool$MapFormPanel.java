/*
 * Form dialog that edits one remote mapping, with two host editors for the source and the
 * destination and a checkbox for preserving the host in header fields. setValue loads a mapping
 * into the widgets and keeps a reference to it. save writes the widgets back into that same
 * object, which getValue returns. An optional blurb from the bundle appears under the checkbox.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class MapTool$MapFormPanel extends AbstractSettingsFormPanel<MapTool$MapConfiguration$MapMapping> {
    private final HostEditor source;
    private final HostEditor dest;
    private final JCheckBox preserveHostHeader;
    private MapTool$MapConfiguration$MapMapping value;

    public MapTool$MapFormPanel( Component owner) {
        super( "Edit Mapping", owner );
        setHelp(ctx.getBundle().getString("tools.Map.editor.help"));

        this.source = new HostEditor( "Map From" );
        add( source.getPanel() );
        this.dest = new HostEditor("Map To");
        add( dest.getPanel() );

        JPanel prefPanel = new JPanel(FormUtils.createFormLayout());
        this.preserveHostHeader = new JCheckBox("Preserve host in header fields" );
        prefPanel.add( preserveHostHeader );

        final String blurb = ctx.getBundle().getString("tools.Map.editor.blurb");
        // The blurb is added only when the bundle text is non-null and non-empty.
        if (blurb != null && blurb.length() > 0) {
            prefPanel.add( FormUtils.createTextArea(blurb), "left");
        }

        add(prefPanel);
    }


    @Override
    public void setValue( MapTool$MapConfiguration$MapMapping value) {
        this.value = value;
        // value must not be null; a null mapping throws NullPointerException on this first getter.
        this.source.setLocation( value.getSourceLocation() );
        this.dest.setLocation( value.getDestLocation() );
        this.preserveHostHeader.setSelected( value.isPreserveHostHeader() );
    }

    @Override
    public MapTool$MapConfiguration$MapMapping getValue() {
        return this.value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Only the superclass checks run, so an empty source or destination is not rejected here.
        return super.preSave();
    }

    @Override
    public boolean save() {
        // This writes in place, so a mapping that is already in a list changes as soon as save
        // runs, before any callback sees it.
        value.setSourceLocation( source.getLocation() );
        value.setDestLocation( dest.getLocation() );
        value.setPreserveHostHeader(preserveHostHeader.isSelected());
        return true;
    }
}
