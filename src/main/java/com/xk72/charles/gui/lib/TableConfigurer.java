/*
 * Single callback that receives a JTable to configure.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;

public interface TableConfigurer {
    void configure(JTable t);
}
