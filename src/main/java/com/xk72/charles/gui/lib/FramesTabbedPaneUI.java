/*
 * A custom tabbed-pane look that lays tabs out in one row of equal-width cells across the pane and
 * paints them as flat filled rectangles with bold titles, thin dividers and no content border.
 * FixedTabLayout fills the inherited rects array, which paintTabArea then walks, painting only
 * tabs that meet the clip and drawing the dividers over them. Fill and text colours depend on
 * selection, hover, whether the frame is active, and whether the dark appearance is on. The
 * palette is set in installDefaults, so painting relies on that running first. setRolloverTab
 * repaints only the tabs whose hover state changed.
 */
package com.xk72.charles.gui.lib;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class FramesTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * The palette fields stay null until installDefaults sets them. Several are used in roles
     * other than their names suggest, so check the painting code for which colour fills what.
     */
    private Color tabBorderColor;
    private Color selectedBorderColor;
    private Color defaultTextColor;
    private Color selectedTextColor;
    private Color focusTextColor;
    private Color borderColor;
    private Color disabledTextColor;
    private Color inactiveTextColor;
    private Color disabledBorderColor;
    private Color hoverTextColor;
    private Color hoverBackgroundColor;
    private Color hoverBorderColor;
    private Color rolloverBorderColor;
    private Color rolloverTextColor;
    private Color selectedBackgroundColor;
    private Color selectedDarkBorderColor;
    private Color backgroundColor;
    private Color shadowColor;

    public FramesTabbedPaneUI() {
    }

    /**
     * Swing look-and-feel factory hook; each call returns a fresh instance, so no state is shared
     * between tabbed panes.
     */
    public static ComponentUI createUI(JComponent c) {
        return new FramesTabbedPaneUI();
    }

    /**
     * Demo frame with three tabs, the third with a transparent page, for checking the look by eye.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame("Frames Tabbed Pane UI");
        JTabbedPane tp = new JTabbedPane(JTabbedPane.TOP);
        tp.setBackground(Color.pink);
        tp.setUI((TabbedPaneUI)createUI(tp));
        JPanel p = new JPanel();
        p.setBackground(Color.white);
        tp.add("Long Label", p);
        p = new JPanel();
        p.setBackground(Color.red);
        tp.add("P2", p);
        p = new JPanel();
        p.setOpaque(false);
        tp.add("P3", p);
        f.getContentPane().add(tp, BorderLayout.CENTER);
        f.setBounds(0, 0, 500, 500);
        f.setVisible(true);
    }

    @Override
    protected LayoutManager createLayoutManager() {
        // Replaces the base layout, so tabs never wrap into several runs or scroll.
        return new FixedTabLayout(this);
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement,
                                      int selectedIndex) {
        // no content border is drawn
    }

    /**
     * Paints each tab that meets the clip rectangle, then draws the dividers last so the tab fills
     * don't cover them.
     */
    @Override
    protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
        int tabCount = tabPane.getTabCount();
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();
        Rectangle clip = g.getClipBounds();

        for (int i = 0; i < tabCount; i++) {
                if (rects[i].intersects(clip)) {
                    paintTab(g, tabPlacement, rects, i, iconRect, textRect);
                }
        }
        paintTabDividers(g, rects, tabCount);
    }

    @Override
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
        Rectangle tabRect = rects[tabIndex];
        int selectedIndex = tabPane.getSelectedIndex();
        boolean isSelected = selectedIndex == tabIndex;
        String title = tabPane.getTitleAt(tabIndex);
        // The bold font is used both for layout and for drawing, so the label is positioned by its
        // bold width.
        Font f = tabPane.getFont().deriveFont(Font.BOLD);
        FontMetrics fm = g.getFontMetrics(f);

        // layoutLabel fills iconRect and textRect for this tab.
        layoutLabel(tabPlacement, fm, tabIndex, title, getIconForTab(tabIndex), tabRect, iconRect, textRect, isSelected);

        // Tabs with a custom component paint themselves; only plain title tabs get the fill and
        // label here.
        if (tabPane.getTabComponentAt(tabIndex) == null) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            boolean hover = getRolloverTab() == tabIndex;

            // draw the background of the tab
            if (isSelected) {
                // Selected fill: in an active frame, dark appearance uses (61,63,62) and light
                // uses (212,212,212); in an inactive frame it is (246,246,246). This matches
                // getTabBackgroundColor.
                g.setColor(UIUtils.isFrameActive(tabPane) ?
                    (DarkModeSupport.isDarkAppearance(tabPane) ? selectedDarkBorderColor : selectedBackgroundColor) :
                    backgroundColor);
            } else if (hover) {
                // Hover fill, as in getRolloverColor: (33,34,35) when dark, (189,189,189) when
                // light.
                g.setColor(DarkModeSupport.isDarkAppearance(tabPane) ? rolloverTextColor : rolloverBorderColor);
            } else {
                // Unselected fill, as in getHoverColor: active frame dark (39,40,40) or light
                // (196,196,196); inactive frame dark (39,40,40) or light (236,236,236).
                g.setColor(UIUtils.isFrameActive(tabPane) ?
                        (DarkModeSupport.isDarkAppearance(tabPane) ? hoverTextColor : disabledBorderColor) :
                        (DarkModeSupport.isDarkAppearance(tabPane) ? hoverBorderColor : hoverBackgroundColor));
            }

            g2d.fillRect(tabRect.x, tabRect.y, tabRect.width, tabRect.height);

            paintTabLabel(g, f, fm, tabIndex, title, textRect, isSelected, hover);
        }

    }

    /**
     * Draws in device pixels by undoing the graphics transform, so the lines stay crisp under
     * scaling. Each point is mapped through the transform by hand. The stroke is widened to the
     * scale factor, so at 2x a divider is 2 device pixels wide, one logical pixel.
     */
    private void paintTabDividers(Graphics g, Rectangle[] rects, int tabCount) {
        float x;
        float y;
        float w;
        float h;
        // Works on a copy, so the antialiasing, colour, stroke and transform changes don't leak
        // back into g.
        Graphics2D g2d = (Graphics2D)g.create();
        AffineTransform at  = g2d.getFontRenderContext().getTransform();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setColor(getShadowColor());
        float scale = 1;
        try {
            g2d.transform(at.createInverse());
            scale = (float)at.getScaleX();
        } catch (NoninvertibleTransformException nte) {
            // keep a scale of 1
        }
        if (scale > 1) {
            g2d.setStroke(new BasicStroke(scale));
        }
        float[] pts = new float[4];
        int startx = -1;
        int maxy = -1;
        int endx = -1;
        // One vertical divider at the right edge of each tab except the last. At 1x, a tab at x 0
        // with width 166 and height 30 gives points (166,0) and (166,29), drawn from (165,0) to
        // (165,28).
        for (int i = 0; i < tabCount-1; i++) {
            Rectangle r = rects[i];
            x = r.x+r.width;
            y = r.y;
            w = x;
            h = r.height-1;
            pts[0] = x;
            pts[1] = y;
            pts[2] = w;
            pts[3] = h;
            if (i == 0) {
                startx = r.x;
            }
            // Right edge of this tab plus one more tab width and a pixel. After the loop this
            // reaches past the last tab: with 166-wide tabs, i = 1 gives 332 + 166 + 1 = 499.
            endx = (int) x + r.width + 1;
            maxy = Math.max(r.y + r.height, maxy);
            at.transform(pts,0,pts,0,2);
            g2d.drawLine((int)pts[0]-1,(int)pts[1],(int)pts[2]-1,(int)pts[3]-1);
        }
        // A bottom rule under all the tabs, one pixel above maxy. With fewer than two tabs the
        // loop never runs, the markers stay -1, and no rule is drawn.
        if (startx != -1 && endx != -1 && maxy != -1) {
            pts[0] = startx;
            pts[1] = maxy;
            pts[2] = endx;
            pts[3] = maxy;
            at.transform(pts,0,pts,0,2);
            g2d.drawLine((int)pts[0],(int)pts[1]-1,(int)pts[2]+1,(int)pts[3]-1);
        }
    }

    /**
     * No label shift for the selected tab, so titles don't move when the selection changes.
     */
    @Override
    protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
        return 0;
    }

    @Override
    protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
        return 0;
    }

    /**
     * Enabled tabs use a text colour chosen by selection, then hover, then the normal colour.
     * Disabled tabs are drawn embossed: a brighter copy of the tab's background colour, then a
     * darker copy offset one pixel up and left.
     */
    private void paintTabLabel(Graphics g, Font f, FontMetrics fm, int tabIndex,
                                           String title, Rectangle textRect, boolean isSelected, boolean hover) {
             g.setFont(f);
             if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
                 Color fg;
                 if (isSelected) {
                     fg = getFocusTextColor();
                 } else if (hover) {
                     fg = getDefaultTextColor();
                 } else {
                     fg = getNormalTextColor();
                 }

                 g.setColor(fg);
                 g.drawString(title, textRect.x, textRect.y + fm.getAscent());

             } else {
                 g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
                 g.drawString(title, textRect.x, textRect.y + fm.getAscent());
                 g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
                 g.drawString(title, textRect.x - 1, textRect.y + fm.getAscent() - 1);
             }
         }

    /**
     * super runs first; then the insets are overridden. Zero tab-area insets put the tabs flush
     * with the pane edge, 5-pixel tab insets pad each title, and zero content insets let the page
     * fill the rest.
     */
    @Override
    protected void installDefaults() {
        super.installDefaults();
        tabAreaInsets = new Insets(0, 0, 0, 0);
        tabInsets = new Insets(5, 5, 5, 5);
        contentBorderInsets = new Insets(0, 0, 0, 0);

        tabBorderColor = new Color(103, 103, 103);
        selectedBorderColor = new Color(96, 97, 98);
        defaultTextColor = tabBorderColor;
        selectedTextColor = new Color(33, 33, 33);
        focusTextColor = new Color(255, 255, 255);
        borderColor = new Color(107, 107, 107);
        disabledTextColor = new Color(107, 107, 107);
        inactiveTextColor = new Color(119, 119, 119);
        disabledBorderColor = new Color(196, 196, 196);
        hoverTextColor = new Color(39, 40, 40);
        hoverBackgroundColor = new Color(236, 236, 236);
        hoverBorderColor = new Color(39, 40, 40);
        rolloverBorderColor = new Color(189, 189, 189);
        rolloverTextColor = new Color(33, 34, 35);
        selectedBackgroundColor = new Color(212, 212, 212);
        selectedDarkBorderColor = new Color(61, 63, 62);
        backgroundColor = new Color(246, 246, 246);
        // Translucent black (alpha 33 of 255) used for the dividers.
        shadowColor = new Color(0, 0, 0, 33);
    }

    /**
     * super is called after reading the old index, so getRolloverTab still gives the previous tab.
     * Moving the hover from tab 0 to tab 1 repaints the union of both rects; moving off the tabs
     * (-1) repaints only the old one. The inequality check means the -1 to -1 case never reaches
     * repaint.
     */
    @Override
    protected void setRolloverTab(int rolloverTab) {
        int oldRolloverTab = getRolloverTab();
        super.setRolloverTab(rolloverTab);
        if ( oldRolloverTab != rolloverTab ) {
            Rectangle repaintRect = null;
            if ( oldRolloverTab != -1) {
                repaintRect = rects[oldRolloverTab];
            }
            if ( rolloverTab != -1 ) {
                if ( repaintRect != null ) {
                    repaintRect = repaintRect.union(rects[rolloverTab]);
                } else {
                    repaintRect = rects[rolloverTab];
                }
            }
            tabPane.repaint(repaintRect);
        }
    }

    private Color getRolloverColor() {
        return DarkModeSupport.isDarkAppearance(tabPane) ? rolloverTextColor : rolloverBorderColor;
    }

    private Color getTabBackgroundColor() {
        if (UIUtils.isFrameActive(tabPane)) {
            return DarkModeSupport.isDarkAppearance(tabPane) ? selectedDarkBorderColor : selectedBackgroundColor;
        } else {
            return backgroundColor;
        }
    }

    private Color getHoverColor() {
        if (UIUtils.isFrameActive(tabPane)) {
            return DarkModeSupport.isDarkAppearance(tabPane) ? hoverTextColor : disabledBorderColor;
        } else {
            return DarkModeSupport.isDarkAppearance(tabPane) ? hoverBorderColor : hoverBackgroundColor;
        }
    }

    /**
     * Dark appearance: (96,97,98) when the frame is active, (107,107,107) when inactive. Light
     * appearance: (103,103,103) when active, (107,107,107) when inactive.
     */
    private Color getNormalTextColor() {
        if (DarkModeSupport.isDarkAppearance(tabPane)) {
            return UIUtils.isFrameActive(tabPane) ? selectedBorderColor : disabledTextColor;
        } else {
            return UIUtils.isFrameActive(tabPane) ? tabBorderColor : borderColor;
        }
    }

    private Color getShadowColor() {
        return shadowColor;
    }

    private Color getDefaultTextColor() {
        return defaultTextColor;
    }

    /**
     * White on dark and (33,33,33) on light while the frame is active; (119,119,119) when it is
     * inactive.
     */
    private Color getFocusTextColor() {
        return UIUtils.isFrameActive(tabPane) ?
                (DarkModeSupport.isDarkAppearance(tabPane) ? focusTextColor : selectedTextColor) :
                inactiveTextColor;
    }

    private boolean isDarkMode() {
        return DarkModeSupport.isDarkAppearance(tabPane);
    }

    private boolean isNativeStyle() {
        return UIUtils.isFrameActive(tabPane);
    }

  /**
   * Lays out every tab in a single row that spans the pane's full width; only TOP and BOTTOM
   * placement are handled.
   */
  public static final class FixedTabLayout extends BasicTabbedPaneUI.TabbedPaneLayout {
    private FramesTabbedPaneUI ui;

    public FixedTabLayout(FramesTabbedPaneUI ui) {
      // TabbedPaneLayout is an inner class of BasicTabbedPaneUI, so the qualified super call binds
      // it to this ui instance.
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
          // Integer division; for example, a 500-pixel pane with 3 tabs gives tabWidth 166.
          tabWidth = size.width / tabCount;
          // Every tab gets the height of the tallest one.
          ui.maxTabHeight = ui.calculateMaxTabHeight(tabPlacement);
          x = insets.left + tabAreaInsets.left;
          y = insets.top + tabAreaInsets.top;
          // tabs share the width equally; the last one takes the remainder
          for(int i = 0; i < tabCount; i++) {
            Rectangle rect = ui.rects[i];
            rect.x = x;
            rect.y = y;
            // Continuing the example with zero insets, tabs start at x 0, 166 and 332, and the
            // last takes 500 - 332 = 168 pixels.
            rect.width = i < tabCount - 1 ? tabWidth : size.width - x;
            rect.height = ui.maxTabHeight;
            x += tabWidth;
          }
          break;
        default:
          // LEFT and RIGHT placements are rejected.
          throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);
      }
      // Always one run, so the base class has no runs to rotate or wrap.
      ui.runCount = 1;
      ui.selectedRun = 0;
    }
  }
}
