/*
 * Renders tree cells with icons chosen from node state, and tints the unselected background by a
 * per-node highlight level. getTreeCellRendererComponent stores the level that a HighlightTree
 * reports for the cell in a field. getBackgroundNonSelectionColor reads that field when painting
 * asks for the background, so the two must run in that order for each cell. Nodes that implement
 * TreeCellDecorator style themselves instead of getting the default folder and generic icons.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.tree.HighlightTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CharlesTreeCellRenderer extends DefaultTreeCellRenderer {
	private float highlight = 0.0F;
	private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 0, 128);

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// A null value gets no icon, and its font and highlight level are left as they were.
		if (value != null) {
			if (value instanceof TreeCellDecorator) {
				((TreeCellDecorator) value).decorate(this, tree);
			} else if (leaf) {
				this.setIcon(IconLibrary.getTreeIcon("generic", tree));
			} else if (expanded) {
				this.setIcon(IconLibrary.getTreeIcon("folderopen", tree));
			} else {
				this.setIcon(IconLibrary.getTreeIcon("folderclosed", tree));
			}

			this.setFont((Font) null);
			if (tree instanceof HighlightTree) {
				this.highlight = ((HighlightTree) tree).getHighlightLevel(value);
			} else {
				this.highlight = 0.0F;
			}
		} else {
			this.setIcon((Icon) null);
		}

		return this;
	}

	// Blends the background towards the highlight colour by the highlight level
	public Color getBackgroundNonSelectionColor() {
		Color background = super.getBackgroundNonSelectionColor();
		if (this.highlight > 0.0F) {
			int blue = 255;
			int green = 255;
			int red = 255;
			int alpha = 0;
			// A missing or fully transparent background counts as transparent white, so the tint
			// fades in from nothing rather than from black.
			if (background != null && background.getAlpha() != 0) {
				red = background.getRed();
				green = background.getGreen();
				blue = background.getBlue();
				alpha = background.getAlpha();
			}

			// Each channel moves linearly toward the highlight colour: level 0 keeps the
			// background and level 1 gives the highlight colour. For example, at level 0.5 over
			// the default transparent white, blue becomes 255 + (int)(-127.5) = 128 and alpha
			// becomes 0 + (int)(64.0) = 64, giving a faint pale yellow.
			red += (int) ((float) (HIGHLIGHT_COLOR.getRed() - red) * this.highlight);
			green += (int) ((float) (HIGHLIGHT_COLOR.getGreen() - green) * this.highlight);
			blue += (int) ((float) (HIGHLIGHT_COLOR.getBlue() - blue) * this.highlight);
			alpha += (int) ((float) (HIGHLIGHT_COLOR.getAlpha() - alpha) * this.highlight);
			background = new Color(red, green, blue, alpha);
		}

		return background;
	}

	/**
	 * Once a non-resource colour is set, later ColorUIResource values are ignored, so a
	 * look-and-feel update cannot overwrite it. Any colour is accepted while the current one is
	 * null or a resource.
	 */
	public void setBackgroundNonSelectionColor(Color color) {
		Color current = super.getBackgroundNonSelectionColor();
		if (current == null || current instanceof ColorUIResource || !(color instanceof ColorUIResource)) {
			super.setBackgroundNonSelectionColor(color);
		}

	}
}
