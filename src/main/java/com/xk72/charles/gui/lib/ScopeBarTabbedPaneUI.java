/*
 * Draws a Swing tabbed pane as a scope bar: a gradient strip behind the tabs, rounded fills on the
 * selected and hovered tabs, and no content border. Painting enters through paintTabArea, which
 * fills the strip when the pane is opaque, clipped to the dirty region, and then calls paintTab
 * for each visible tab, run by run from back to front. paintTab lays out the label, draws any fill
 * and hands off to paintTabText. installDefaults sets the colours, and each paint picks among them
 * by whether the window is active and whether dark appearance is on.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ScopeBarTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * Client property read by isAttachedStyle; only the value in attachedStyle turns on the fill
     * that reaches the content edge.
     */
    private static final String tabStyleKey = "ScopeBar.tabStyle";
    private static final String attachedStyle = "attached";

    private static final int defaultMode = 1;

    private Color darkTextColor;
    private Color translucentWhite;
    private Color rolloverTextColor;
    private Color selectedTextColor;
    private Color inactiveTextColor;
    private Color secondaryTextColor;
    private Color disabledSelectedTextColor;
    private Color rolloverColor;
    private Color selectedFillColor;
    private Color selectedFillDarkColor;
    private Color unselectedFillColor;
    private Color tabAreaColor;
    private Color tabAreaLightColor;
    private Color tabAreaDarkColor;
    private Color tabAreaDarkAltColor;

    /**
     * Returns a new delegate per call, because the delegate keeps its pane and colour fields per
     * instance.
     */
    public static ComponentUI createUI(JComponent tabbedPane) {
	return new ScopeBarTabbedPaneUI();
    }

    /**
     * Demo frame with an opaque, bottom-placed pane in attached style and three tabs, one of them
     * a non-opaque panel.
     */
    public static void main(String args[]) {
	JFrame frame = new JFrame("Scope Bar Tabbed Pane UI");

	JTabbedPane tabbedPane;
	tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
	tabbedPane.putClientProperty(tabStyleKey, "attached");
	tabbedPane.setBackground(Color.pink);
	tabbedPane.setOpaque(true);
	tabbedPane.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(tabbedPane));
	JPanel panel;
	panel = new JPanel();
	panel.setBackground(Color.white);
	tabbedPane.add("Long Label", panel);
	panel = new JPanel();
	panel.setBackground(Color.red);
	tabbedPane.add("P2", panel);
	panel = new JPanel();
	panel.setOpaque(false);
	tabbedPane.add("P3", panel);
	frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
	frame.setBounds(0, 0, 500, 500);
        frame.setVisible(true);
    }

    /**
     * Left empty so no border is drawn around the content; installDefaults also zeroes
     * contentBorderInsets to match.
     */
    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {}

    @Override
    protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
        // A non-opaque pane gets no strip, so its parent shows through behind the tabs.
        if (tabPane.isOpaque()) {
	    // paint a background
            Graphics2D g2d = (Graphics2D) g;
            int w = tabPane.getWidth();
            int h = tabPane.getHeight();
            Insets insets = tabPane.getInsets();

            int x = insets.left;
            int y = insets.top;
            // For TOP and BOTTOM the strip spans the full pane width; LEFT and RIGHT replace this
            // with the computed tab-area width.
            int tabAreaWidth = w;
            int tabAreaHeight;
            // The gradient runs from the border colour at the pane's outer edge to the area colour
            // on the content side; RIGHT and BOTTOM swap the stops so the outer edge still gets
            // the border colour.
            switch (tabPlacement) {
                case LEFT:
                    tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                    tabAreaHeight = h;
                    g2d.setPaint(new GradientPaint(x, y, getTabBorderColor(), x + tabAreaWidth, y, getTabAreaColor()));
                    break;
                case RIGHT:
                    tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                    tabAreaHeight = h;
                    // Places the strip against the right edge: pane width 500, right inset 0 and
                    // area width 80 give x 420.
                    x = w - insets.right - tabAreaWidth;
                    g2d.setPaint(new GradientPaint(x, y, getTabAreaColor(), x + tabAreaWidth, y, getTabBorderColor()));
                    break;
                case TOP:
                // Any placement value other than the four constants is treated as TOP.
                default:
                    tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                    g2d.setPaint(new GradientPaint(x, y, getTabBorderColor(), x, y + tabAreaHeight, getTabAreaColor()));
                    break;
                case BOTTOM:
                    tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                    // Places the strip against the bottom edge: height 500, bottom inset 0 and
                    // area height 28 give y 472.
                    y = h - insets.bottom - tabAreaHeight;
                    g2d.setPaint(new GradientPaint(x, y, getTabAreaColor(), x, y + tabAreaHeight, getTabBorderColor()));
            }

            // make sure we paint only the clip
            Rectangle clipRect = g.getClipBounds();
            // Intersects the strip with the clip: with a clip from x 0 to 200 and a strip from 0
            // to 500, only 0 to 200 is filled.
            int clipX = Math.max(clipRect.x, insets.left);
            int clipY = Math.max(clipRect.y, insets.top);
            int xx = Math.min(clipRect.x + clipRect.width, x + tabAreaWidth);
            int yy = Math.min(clipRect.y + clipRect.height, y + tabAreaHeight);
            g.fillRect(clipX, clipY, xx - clipX, yy - clipY);
        }

	int tabCount = tabPane.getTabCount();
	Rectangle iconRect = new Rectangle(), textRect = new Rectangle();
	Rectangle clipRect = g.getClipBounds();

	// Paint tabRuns of tabs from back to front
	for (int i = runCount - 1; i >= 0; i--) {
	    // tabRuns holds the first tab index of each run, so a run ends just before the next run's
	    // start. With 5 tabs in runs starting at 0 and 3, run 1 takes next from tabRuns[0] = 0,
	    // which gives end 4; run 0 takes next = 3, which gives end 2.
	    int start = tabRuns[i];
	    int next = tabRuns[( i == (runCount - 1) ) ? 0 : i + 1];
	    int end = (next != 0 ? next - 1 : tabCount - 1);

	    for (int j = start; j <= end; j++) {
		// Tabs outside the repaint region are skipped.
		if (!rects[j].intersects(clipRect)) {
		    continue;
		}

		paintTab(g, tabPlacement, rects, j, iconRect, textRect);
	    }
	}
    }

    /**
     * Fills the same clipped gradient strip as the opaque branch of paintTabArea, without painting
     * any tabs.
     */
    private void paintTabAreaBackground(Graphics g, int tabPlacement) {
	Graphics2D g2d = (Graphics2D) g;
	int w = tabPane.getWidth();
	int h = tabPane.getHeight();
	Insets insets = tabPane.getInsets();

	int x = insets.left;
	int y = insets.top;
	int tabAreaWidth = w;
	int tabAreaHeight;
	switch (tabPlacement) {
	    case LEFT:
		tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		tabAreaHeight = h;
		g2d.setPaint(new GradientPaint(x, y, getTabBorderColor(), x + tabAreaWidth, y, getTabAreaColor()));
		break;
	    case RIGHT:
		tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		tabAreaHeight = h;
		x = w - insets.right - tabAreaWidth;
		g2d.setPaint(new GradientPaint(x, y, getTabAreaColor(), x + tabAreaWidth, y, getTabBorderColor()));
		break;
	    case TOP:
	    default:
		tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		g2d.setPaint(new GradientPaint(x, y, getTabBorderColor(), x, y + tabAreaHeight, getTabAreaColor()));
		break;
	    case BOTTOM:
		tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		y = h - insets.bottom - tabAreaHeight;
		g2d.setPaint(new GradientPaint(x, y, getTabAreaColor(), x, y + tabAreaHeight, getTabBorderColor()));
	}

	// make sure we paint only the clip
	Rectangle clipRect = g.getClipBounds();
	int clipX = Math.max(clipRect.x, insets.left);
	int clipY = Math.max(clipRect.y, insets.top);
	int xx = Math.min(clipRect.x + clipRect.width, x + tabAreaWidth);
	int yy = Math.min(clipRect.y + clipRect.height, y + tabAreaHeight);
	g.fillRect(clipX, clipY, xx - clipX, yy - clipY);
    }

    @Override
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
	Rectangle tabRect = rects[tabIndex];
	int selectedIndex = tabPane.getSelectedIndex();
	boolean isSelected = selectedIndex == tabIndex;
	String title = tabPane.getTitleAt(tabIndex);

// A font whose family starts with ".System" is swapped for ".System.<size>.Medium" at the same
// size, so 13 gives ".System.13.Medium"; other fonts are used as they are. The same font drives
// both layout metrics and text drawing, so the text fits its rectangle.
Font f = tabPane.getFont();
Font macFont;
Font mf;
if (f.getFamily().startsWith(".System")) {
  macFont = new Font(".System." + f.getSize() + ".Medium", Font.PLAIN, f.getSize());
mf= macFont;
} else {
mf = f;
}
	FontMetrics metrics = g.getFontMetrics(mf);
	Icon icon = getIconForTab(tabIndex);
	// layoutLabel fills iconRect and textRect in place; paintTabText later draws at textRect.
	layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);

        // tabs with a custom component paint themselves
        boolean customComponent = (tabPane.getTabComponentAt(tabIndex) != null);
        // Returns before any fill, so a tab with a custom component gets no selection or rollover
        // fill either.
        if (customComponent) {
            return;
        }

	int iconRounding = 8;

	String text = title;

	Graphics2D g2d = (Graphics2D) g;
	// Antialiasing smooths the rounded corners of the fill.
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	UIUtils.applyDesktopRenderingHints(g2d);
	boolean isRollover = (getRolloverTab() == tabIndex);

	// Selection wins over rollover, so hovering the selected tab keeps the selected fill.
	if (isSelected) {
	    g.setColor(getSelectedFillColor());
	} else if (isRollover) {
	    g.setColor(getRolloverColor());
	}

	if (isSelected || isRollover) {
	    // The width minus 2 leaves a two-pixel gap between neighbouring fills.
	    g2d.fillRoundRect(tabRect.x, tabRect.y, tabRect.width - 2, tabRect.height, iconRounding, iconRounding);
	}

	if (isSelected || isRollover) {
	    if (isAttachedStyle()) {
		// extend the tab fill towards the content edge
		Rectangle selectedIndicatorRect = getSelectedIndicatorRect(tabRect, tabPlacement);
		// When a tab is selected, the extension starts one pixel lower and is one pixel shorter;
		// with no selection (-1) only a rollover reaches this point, and it fills the full
		// rectangle.
		if (selectedIndex != -1) {
		    g.fillRect(selectedIndicatorRect.x, selectedIndicatorRect.y + 1, selectedIndicatorRect.width, selectedIndicatorRect.height - 1);
		}
		else {
		    g.fillRect(selectedIndicatorRect.x, selectedIndicatorRect.y, selectedIndicatorRect.width, selectedIndicatorRect.height);
		}

		// Extend the selected fill across the full width
		if (isSelected) {
		    // Only BOTTOM gets the one-pixel line; there selectedIndicatorRect.y is the top of the
		    // tab area, so the line runs along the edge facing the content, across the pane's
		    // inner width.
		    switch (tabPlacement) {
			case BOTTOM: {
			    Insets insets = tabPane.getInsets();
			    g.fillRect(insets.left, selectedIndicatorRect.y, tabPane.getWidth() - insets.right - insets.left, 1);
			}
		    }

		}

	    }
	}

	// Text goes last so it sits on top of the fills.
	paintTabText(g, mf, metrics, tabIndex, text, textRect, isSelected, isRollover);
    }

    /**
     * Applies the same ".System" medium-weight rule as paintTab, as a standalone helper.
     */
    private static Font resolveFont(Font f) {
	if (f.getFamily().startsWith(".System")) {
	    return new Font(".System." + f.getSize() + ".Medium", Font.PLAIN, f.getSize());
	}

	return f;
    }

    // area between the tab and the edge of the tab area facing the content
    private Rectangle getSelectedIndicatorRect(Rectangle tabRect, int tabPlacement) {
	// The 8-pixel overlap with the tab covers its rounded corners on the content side, so they
	// appear square. For TOP, a tab with y 4 and height 20 gives y 16. With a tab area height of
	// 28 and no bottom inset, the height is 28 - 16 = 12.
	int subtract = 0;
	Insets insets = tabPane.getInsets();
	int h2 = tabPane.getHeight();
	int x, y, width, height;

	switch (tabPlacement) {
	    case LEFT:
		{
		    // LEFT: a tab at x 4 with width 60, left inset 0 and area width 72 gives x 56 and
		    // width 72 - 56 = 16.
		    x = tabRect.x + tabRect.width - 8;
		    y = tabRect.y;
		    subtract = insets.left + calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);

		    width = subtract - (tabRect.x + tabRect.width - 8);
		    height = tabRect.height;
		}
		break;
	    case RIGHT:
		{
		    // RIGHT: pane width 500, right inset 0 and area width 72 give x 428; a tab at x 432
		    // gives width 440 - 428 = 12.
		    subtract = tabPane.getWidth() - insets.right - calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		    x = subtract;
		    y = tabRect.y;
		    width = (tabRect.x + 8) - x;
		    height = tabRect.height;
		}
		break;
	    case TOP:
	    default:
		{
		    x = tabRect.x;
		    y = tabRect.y + tabRect.height - 8;
		    width = tabRect.width - 2;
		    subtract = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight) - insets.bottom;

		    height = subtract - (tabRect.y + tabRect.height - 8);
		}
		break;
	    case BOTTOM:
		{
		    x = tabRect.x;
		    // BOTTOM: height 500, bottom inset 0 and area height 28 give y 472; a tab at y 476
		    // gives height 484 - 472 = 12.
		    subtract = h2 - insets.bottom - calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		    y = subtract;
		    width = tabRect.width - 2;
		    height = (tabRect.y + 8) - y;
		}
		break;
	}

	return new Rectangle(x, y, width, height);
    }

    /**
     * Bounds of the tab strip inside the pane insets for each placement, using the same rules as
     * the repaint area in setRolloverTab.
     */
    private Rectangle getTabAreaBounds(int tabPlacement) {
	Insets insets = tabPane.getInsets();
	int width = tabPane.getWidth();
	int height = tabPane.getHeight();
	int x, y, w, h;
	switch(tabPlacement) {
	    case LEFT:
		x = insets.left;
		y = insets.top;
		w = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		h = height - insets.top - insets.bottom;
		break;
	    case RIGHT:
		w = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		h = height - insets.top - insets.bottom;
		x = width - insets.right - w;
		y = insets.top;
		break;
	    case BOTTOM:
		h = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		y = height - insets.bottom - h;
		x = insets.left;
		w = width - insets.right - insets.left;
		break;
	    case TOP:
	    default:
		x = insets.left;
		y = insets.top;
		w = width - insets.right - insets.left;
		h = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
	}

	return new Rectangle(x, y, w, h);
    }

    // attached style, unless a transparent pane shows a selected component with the pane's own background
    private boolean isAttachedStyle() {
	// Calling equals on the constant means a missing property just yields false.
	if (!attachedStyle.equals(tabPane.getClientProperty(tabStyleKey))) return false;
	Component component = tabPane.getSelectedComponent();
	if (component == null) {
	    return true;
	}

	Color bg = component.getBackground();
	if (bg == null) {
	    return true;
	}

	// The attached style is dropped only when a transparent pane shows a selected component whose
	// background equals the pane's own.
	if (!tabPane.isOpaque() && bg.equals(tabPane.getBackground())) {
	    return false;
	}

	return true;
    }

    @Override
    protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
	return 0;
    }

    @Override
    protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
	return 0;
    }

    private void paintTabText(Graphics g, Font font, FontMetrics metrics, int tabIndex, String text, Rectangle bounds, boolean isSelected, boolean isRollover) {
	g.setFont(font);

	// Text is greyed out when either the whole pane or this single tab is disabled.
	if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
	    Color textColor;

	    if (isSelected) {
		textColor = getSelectedTextColor();
	    } else if (isRollover) {
		textColor = getRolloverTextColor();
	    } else {
		textColor = getTextColor();
	    }

	    g.setColor(textColor);
	    // drawString takes a baseline, so the ascent is added to the top of the text rectangle.
	    g.drawString(text, bounds.x, (bounds.y + metrics.getAscent()));
	} else {
	    // Disabled tab, show grayed out text
	    g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
	    g.drawString(text, bounds.x, (bounds.y + metrics.getAscent()));
	    g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
	    g.drawString(text, bounds.x - 1, (bounds.y + metrics.getAscent() - 1));
	}
    }

    @Override
    protected void installDefaults() {
	super.installDefaults();
	// 4 pixels around the strip, and 12 left and 14 right padding inside each tab.
	tabAreaInsets = new Insets(4, 4, 4, 4);
	tabInsets = new Insets(0, 12, 0, 14);
	contentBorderInsets = new Insets(0, 0, 0, 0);

	// A negative overlay spaces multiple tab runs 2 pixels apart instead of overlapping them.
	tabRunOverlay = -2;

	darkTextColor = new Color(80, 80, 80);
	translucentWhite = new Color(255, 255, 255, 179);
	inactiveTextColor = new Color(162, 162, 162);
	secondaryTextColor = new Color(162, 162, 162);
	rolloverTextColor = Color.white;
	selectedTextColor = Color.white;
	disabledSelectedTextColor = new Color(132, 132, 132);

	selectedFillColor = new Color(0x90, 0x90, 0x90);
	selectedFillDarkColor = new Color(0x80, 0x80, 0x80);
	rolloverColor = new Color(0xb6, 0xb6, 0xb6);
	// The unselected fill is the rollover grey; getSelectedFillColor uses it for the selected tab
	// while the window is inactive.
	unselectedFillColor = rolloverColor;

	tabAreaColor = new Color(0xda, 0xda, 0xda);
	tabAreaLightColor = new Color(0xed, 0xed, 0xed);
	// Both dark colours are equal, so in dark appearance the strip is a flat colour.
	tabAreaDarkColor = new Color(0x31, 0x31, 0x33);
	tabAreaDarkAltColor = new Color(0x31, 0x31, 0x33);
    }

    @Override
    protected void setRolloverTab(int tabIndex) {
	// The old index is read before the superclass call changes it.
	int oldIndex = getRolloverTab();
	super.setRolloverTab(tabIndex);
	// Repaints only when the hovered tab changes, and repaints the whole strip so both the old and
	// the new tab fills are redrawn in one request.
	if (oldIndex != tabIndex) {
	    JTabbedPane tabbedPane = tabPane;
	    int tabPlacement = tabbedPane.getTabPlacement();
	    Insets insets;
	    int w = tabPane.getWidth();
	    int h = tabPane.getHeight();
	    int x, y, width, height;

	    insets = tabPane.getInsets();

	    switch (tabPlacement) {
		case TOP:
		    x = insets.left;
		    y = insets.top;
		    width = w - insets.right - insets.left;
		    height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		    break;
		case LEFT:
		    x = insets.left;
		    y = insets.top;
		    width = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		    height = h - insets.top - insets.bottom;
		    break;
		case RIGHT:
		    width = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
		    height = h - insets.top - insets.bottom;
		    x = w - insets.right - width;
		    y = insets.top;
		    break;
		case BOTTOM:
		    height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		    y = h - insets.bottom - height;
		    x = insets.left;
		    width = w - insets.right - insets.left;
		    break;
		// Unknown placements get the same strip as TOP.
		default:
		    x = insets.left;
		    y = insets.top;
		    width = w - insets.right - insets.left;
		    height = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
	    }

	    Rectangle tabAreaBounds = new Rectangle(x, y, width, height);
	    tabbedPane.repaint(tabAreaBounds);
	}
    }

    private Color getRolloverColor() {
	return rolloverColor;
    }

    private Color getSelectedFillColor() {
	// An active window uses the grey that matches the appearance; an inactive window uses the
	// lighter rollover grey in either appearance.
	if (UIUtils.isFrameActive(tabPane)) {
	    if (DarkModeSupport.isDarkAppearance(tabPane)) {
		return selectedFillDarkColor;
	    } else {
		return selectedFillColor;
	    }
	} else {
	    return unselectedFillColor;
	}
    }

    private Color getTextColor() {
	// Four cases: dark and active gives translucent white, dark and inactive gives mid grey, light
	// and active gives dark grey, and light and inactive gives mid grey.
	if (DarkModeSupport.isDarkAppearance(tabPane)) {
	    if (UIUtils.isFrameActive(tabPane)) {
		return translucentWhite;
	    } else {
		return secondaryTextColor;
	    }
	} else {
	    if (UIUtils.isFrameActive(tabPane)) {
		return darkTextColor;
	    } else {
		return inactiveTextColor;
	    }
	}
    }

    private Color getRolloverTextColor() {
	return rolloverTextColor;
    }

    private Color getSelectedTextColor() {
	// Selected text is white while the window is active and grey otherwise.
	if (UIUtils.isFrameActive(tabPane)) {
	    return selectedTextColor;
	} else {
	    return disabledSelectedTextColor;
	}
    }

    private Color getTabAreaColor() {
	// Colour at the content side of the strip gradient; getTabBorderColor supplies the outer-edge
	// end.
	if (DarkModeSupport.isDarkAppearance(tabPane)) {
	    return tabAreaDarkColor;
	} else {
	    return tabAreaColor;
	}
    }

    private Color getTabBorderColor() {
	if (DarkModeSupport.isDarkAppearance(tabPane)) {
	    return tabAreaDarkAltColor;
	} else {
	    return tabAreaLightColor;
	}
    }

    /**
     * Reports dark appearance for the pane.
     */
    private boolean isDarkTabs() {
	return DarkModeSupport.isDarkAppearance(tabPane);
    }

    /**
     * Reports whether the pane's frame is active.
     */
    private boolean isFlatStyle() {
	return UIUtils.isFrameActive(tabPane);
    }
}
