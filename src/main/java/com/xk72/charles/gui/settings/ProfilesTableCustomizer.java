/*
 * Lays out the profiles table with a fixed width of 60 for column 0, and column 1 takes whatever
 * width remains.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class ProfilesTableCustomizer implements TableConfigurer {
    private ProfilesDialog dialog;

    ProfilesTableCustomizer(ProfilesDialog dialog) {
    }

    @Override
    public final void configure(JTable jTable) {
        TableUtils.setColumnWidth(jTable, 0, 60);
        TableUtils.fillRemainingWidth(jTable, 1);
    }
}
