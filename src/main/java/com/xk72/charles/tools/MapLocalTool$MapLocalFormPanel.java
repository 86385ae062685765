/*
 * Form dialog that edits one local mapping, with a host editor for the source, a path field with a
 * Choose button, and a case-sensitivity checkbox. setValue copies a mapping into the widgets and
 * keeps a reference to it. preSave rejects a blank path, and save writes the widgets back into
 * that same object, which getValue returns. The form never creates a mapping of its own, so
 * setValue must run before save.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class MapLocalTool$MapLocalFormPanel
    extends AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {
    private final HostEditor source;
    /**
     * This is package-visible so that MapLocalBrowseListener can write the chosen path into it.
     */
    final JTextField localPath;
    private final JCheckBox caseSensitive;
    /**
     * The mapping being edited; save changes this object in place instead of building a copy.
     */
    private MapLocalTool$MapLocalConfiguration$MapLocalMapping value;

    public MapLocalTool$MapLocalFormPanel( Component owner) {
        super( "Edit Mapping", owner );
        setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));

        this.source = new HostEditor( "Map From" );
        add( source.getPanel() );

        this.localPath = new JTextField( 10 );
        JButton chooseButton = new JButton( "Choose" );
        this.caseSensitive = new JCheckBox("Case-sensitive" );

        JPanel destPanel;
        (destPanel = new JPanel( FormUtils.createLabelFormLayout("ins " + UIUtils.getPanelLayoutConstraints()))).add(new JLabel( "Local path:" ));
        // "split 2" puts the text field and the Choose button in one cell; "skip, span" on the
        // next line moves the checkbox past the label column.
        destPanel.add( localPath, "split 2" );
        destPanel.add(chooseButton, "growx 0, wmin button" );
        destPanel.add(caseSensitive, "skip, span");
        UIUtils.setPanelTitle( destPanel, "Map To" );
        add( destPanel );

        final String blurb = ctx.getBundle().getString("tools.MapLocal.editor.blurb");
        // The blurb panel is added only when the bundle text is non-null and non-empty, so an
        // empty text adds no extra row.
        if (blurb != null && blurb.length() > 0)
        {
            JPanel blurbPanel = new JPanel(FormUtils.createFormLayout());
            blurbPanel.add( FormUtils.createTextArea(blurb), "width 400lp!, left");
            add(blurbPanel);
        }

        chooseButton.addActionListener(new MapLocalBrowseListener(this));
    }


    @Override
    public void setValue( MapLocalTool$MapLocalConfiguration$MapLocalMapping value) {
        this.value = value;
        // value must not be null; a null mapping throws NullPointerException on this first getter.
        this.source.setLocation( value.getSourceLocation() );
        this.localPath.setText( value.getDest() );
        this.caseSensitive.setSelected(value.isCaseSensitive());
    }

    @Override
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping getValue() {
        return this.value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // A path of only whitespace counts as empty. The thrown SettingsException names the field
        // and stops the save before the superclass checks run.
        if ( localPath.getText() == null || localPath.getText().trim().length() == 0 ) {
            throw new SettingsException( "Local Path", "You must choose a valid local path to map to." );
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        value.setSourceLocation( source.getLocation() );
        // The path is stored as typed, without trimming, even though preSave trimmed it for the
        // check.
        value.setDest( localPath.getText() );
        value.setCaseSensitive(caseSensitive.isSelected());
        return true;
    }
}
