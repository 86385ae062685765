/*
 * Settings panel that lists the highlight categories in a checkable table and gets import and
 * export from its base class. setPanelConfiguration loads the configuration's categories into the
 * table model, and getPanelConfiguration writes the rows back. The add action opens a
 * CategoryPanel. The class also holds the shared color palette and createColorIcon, which the
 * category editor's combo renderer and the color label use.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.util.CollectionUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class HighlightSettingsPanel extends AbstractImportExportSettingsPanel<CategoryConfiguration> {

    private final HighlightSettingsPanel$CategoryTableModel tableModel = new HighlightSettingsPanel$CategoryTableModel();

    public HighlightSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.highlight.name"));
        setHelp(ctx.getBundle().getString("settings.highlight.help"));
        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.highlight.blurb")));
        final SettingsTableEditor panel = new SettingsTableEditor<>(new CheckableTableModel(tableModel), new HighlightTableConfigurer(this));
        panel.setAddHandler((FormPanelCustomizer)new HighlightSettingsPanel$CategoryPanel(this));
        panel.addTo(this);
        // Color cells are painted by setting the renderer's background to the cell's color inside
        // a 2-pixel empty border. super is not called, so no text is drawn.
        panel.getTable().setDefaultRenderer(Color.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable table, final Object o, final boolean b, final boolean b2, final int n, final int n2) {
                this.setBorder(new EmptyBorder(2, 2, 2, 2));
                this.setBackground((Color)o);
                return this;
            }
        });
    }

    /**
     * Nine-entry palette for the CategoryPanel combo. The first entry, null, stands for no color
     * and is drawn as white by createColorIcon.
     */
    static final Color[] colors = new Color[] {
                null, new Color(11789005), new Color(16633260), new Color(13358568), new Color(16042724), new Color(15136201), new Color(16773806), new Color(15852236), new Color(13421772)
    };

    @Override
    protected CategoryConfiguration getConfiguration() {
        return ctx.getConfiguration().getCategoryConfiguration();
    }

    @Override
    protected CategoryConfiguration newConfiguration() {
        return new CategoryConfiguration();
    }

    @Override
    protected void getPanelConfiguration(final CategoryConfiguration categoryConfiguration) {
        categoryConfiguration.setCategories(tableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(final CategoryConfiguration categoryConfiguration) {
        tableModel.setRows(CollectionUtil.copyList(categoryConfiguration.getCategories()));
    }

    @Override
    protected void configurationUpdated() {
        ctx.getConfiguration().setCategoryConfiguration(ctx.getConfiguration().getCategoryConfiguration());
    }

    /**
     * Draws a swatch n pixels wide and 16 high, filled with the color or with white when it is
     * null, then outlines it in black. The outline runs to n-1 and 15 so it stays inside the
     * image: for n = 200, the fill covers columns 0 to 199 and the border sits on columns 0 and
     * 199.
     */
    public static ImageIcon createColorIcon(final Color color, final int n, final int n2) {
        final BufferedImage bufferedImage;
        final Graphics2D graphics;
        (graphics = (bufferedImage = new BufferedImage(n, 16, 1)).createGraphics()).setPaint((color != null) ? color : Color.WHITE);
        graphics.fillRect(0, 0, n, 16);
        graphics.setPaint(Color.BLACK);
        graphics.drawRect(0, 0, n - 1, 16 - 1);
        return new ImageIcon(bufferedImage);
    }
}
