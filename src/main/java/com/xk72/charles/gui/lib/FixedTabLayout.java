package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Lays tabs out in one row of equal widths. Only TOP and BOTTOM placement are supported; any other
 * throws.
 */
public final class FixedTabLayout extends BasicTabbedPaneUI.TabbedPaneLayout {
  private FramesTabbedPaneUI ui;

  public FixedTabLayout(FramesTabbedPaneUI ui) {
    ui.super();
    this.ui = ui;
  }

  @Override
  protected final void calculateTabRects(int tabPlacement, int tabCount) {
    Dimension size = ui.tabPane.getSize();
    Insets insets = ui.tabPane.getInsets();
    Insets tabAreaInsets = ui.getTabAreaInsets(tabPlacement);
    int tabWidth;
    int x;
    int y;

    switch(tabPlacement) {
      case SwingConstants.TOP:
      case SwingConstants.BOTTOM:
        // Expects tabCount above zero. Integer division leaves a remainder: width 301 with 3 tabs
        // and no insets gives widths 100, 100 and 301-200=101.
        tabWidth = size.width / tabCount;
        ui.maxTabHeight = ui.calculateMaxTabHeight(tabPlacement);
        x = insets.left + tabAreaInsets.left;
        y = insets.top + tabAreaInsets.top;
        // tabs share the width equally; the last one takes the remainder
        for(int i = 0; i < tabCount; i++) {
          Rectangle rect = ui.rects[i];
          rect.x = x;
          rect.y = y;
          rect.width = i < tabCount - 1 ? tabWidth : size.width - x;
          rect.height = ui.maxTabHeight;
          x += tabWidth;
        }
        break;
      default:
        throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);
    }
    FramesTabbedPaneUI.access$1000(ui, 1);
    FramesTabbedPaneUI.access$1100(ui, 0);
  }
}
