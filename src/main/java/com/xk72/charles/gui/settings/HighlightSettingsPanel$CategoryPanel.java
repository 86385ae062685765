/*
 * Edits one highlight category in a dialog form: a location, a highlight color picked from the
 * shared palette, and a table of conditions. setValue loads the category into these editors,
 * passing its conditions through CollectionUtil.copyList into the table model. save writes the
 * location, color and rows back into that same category object, which getValue returns. New
 * conditions are added through a ConditionPanel form attached as the table editor's add handler.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.CollectionUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

class HighlightSettingsPanel$CategoryPanel extends AbstractSettingsFormPanel<CategoryConfiguration$Category> {

    private final HostEditor                                source                  = new HostEditor("Location");
    private final JComboBox<Color>                          colorPicker             = new JComboBox<Color>(HighlightSettingsPanel.colors);
    private final HighlightSettingsPanel$ConditionTableModel tableModel             = new HighlightSettingsPanel$ConditionTableModel();
    /**
     * The category being edited, set by setValue. setValue must run before save, which writes into
     * this object rather than creating a new one.
     */
    private CategoryConfiguration$Category                  value;

    public HighlightSettingsPanel$CategoryPanel(final Component component) {
        super("Edit Category", component);

        this.setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));
        this.add(source.getPanel());

        final JPanel panel;
        // The Conditions section is a titled panel that holds the table editor.
        // HighlightCategoryTableCustomizer configures the table, and the ConditionPanel supplies
        // the form for the add action.
        UIUtils.setPanelTitle(panel = new JPanel(FormUtils.createFullLayout("ins " + UIUtils.getPanelLayoutConstraints(), null, false, true)), "Conditions");
        final SettingsTableEditor scrollPanel;
        (scrollPanel = new SettingsTableEditor<>(tableModel, new HighlightCategoryTableCustomizer(this))).setAddHandler((FormPanelCustomizer)new HighlightSettingsPanel$ConditionPanel(this));
        scrollPanel.addTo(panel);
        this.add(panel);

        // Each palette entry is drawn as a 200-pixel-wide swatch icon with its text cleared. The
        // null entry therefore appears as a white box with a black outline, from createColorIcon,
        // rather than as a label.
        this.colorPicker.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object o, final int n, final boolean b, final boolean b2) {
                super.getListCellRendererComponent(list, o, n, b, b2);
                this.setText("");
                this.setIcon(HighlightSettingsPanel.createColorIcon((Color)o, 200, 16));
                this.setHorizontalAlignment(0);
                return this;
            }
        });

        final JPanel panel2;
        UIUtils.setPanelTitle(panel2 = new JPanel(FormUtils.createLabelFormLayout("ins " + UIUtils.getPanelLayoutConstraints())), "Highlight Color");
        panel2.add(colorPicker, "span, growx, pushx");
        this.add(panel2);

        final String string;
        // The blurb panel is added only when the bundle returns a non-empty string, so an empty
        // entry leaves no gap in the form.
        if ((string = ctx.getBundle().getString("settings.highlight.editor.blurb")) != null && string.length() > 0) {
        	final JPanel panel3;
            (panel3 = new JPanel(FormUtils.createLayout())).add(FormUtils.createTextArea(string), "width 400lp!, left");
            this.add(panel3);
        }
    }

    @Override
    public void setValue(final CategoryConfiguration$Category value) {
        // The assignment happens inside the call, so getValue returns this same object from here
        // on. A null category would fail here, before any editor is touched.
        source.setLocation((this.value = value).getLocation());
        colorPicker.setSelectedItem(value.getColor());
        tableModel.setRows(CollectionUtil.copyList(value.getConditions()));
    }

    @Override
    public CategoryConfiguration$Category getValue() {
        return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        // The three editors are copied back in order, and the method always returns true, so
        // acceptance rests on preSave in the base class.
        value.setLocation(source.getLocation());
        value.setColor((Color)colorPicker.getSelectedItem());
        value.setConditions(tableModel.getRows());
        return true;
    }
}
