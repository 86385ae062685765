/*
 * Sizes the highlight category table by sharing its width between columns 0 and 1 in a 40 to 60
 * ratio through TableUtils.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class HighlightCategoryTableCustomizer implements TableConfigurer {
    private HighlightSettingsPanel$CategoryPanel panel;

    HighlightCategoryTableCustomizer(com.xk72.charles.gui.settings.HighlightSettingsPanel$CategoryPanel categoryPanel) {
    }

    @Override
    public final void configure(JTable jTable) {
        TableUtils.distributeWidthsFairly(jTable, new int[]{0, 1}, new float[]{0.4f, 0.6f});
    }
}
