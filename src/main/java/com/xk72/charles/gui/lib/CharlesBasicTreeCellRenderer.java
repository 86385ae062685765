/*
 * Renders tree cells with expanded non-leaf nodes in bold and all other nodes in the regular font,
 * with no icon and a one-pixel left inset. Both fonts are derived lazily from the renderer's font
 * on first use and then reused for every cell.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer {
	private Font normalFont;
	private Font emphasisedFont;
	protected Border border = new EmptyBorder(0, 1, 0, 0);

	private void initFonts() {
		Font f;
		// With no font set, this falls back to 10-point plain Dialog, so neither derived font is
		// ever null.
		if ((f = this.getFont()) == null) {
			f = new Font("Dialog", 0, 10);
		}

		this.normalFont = new Font(f.getFamily(), f.getStyle(), f.getSize());
		// Style 1 is Font.BOLD, and the family and size match the normal font.
		this.emphasisedFont = new Font(f.getFamily(), 1, f.getSize());
	}

	protected Font normalFont() {
		if (this.normalFont == null) {
			this.initFonts();
		}

		return this.normalFont;
	}

	protected Font emphasisedFont() {
		if (this.emphasisedFont == null) {
			this.initFonts();
		}

		return this.emphasisedFont;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		this.apply(expanded, leaf);
		return this;
	}

	/**
	 * Runs after the default renderer has set text and colours, so the icon and border chosen
	 * there are replaced here.
	 */
	protected void apply(boolean expanded, boolean leaf) {
		if (!leaf && expanded) {
			this.setFont(this.emphasisedFont());
		} else {
			this.setFont(this.normalFont());
		}

		this.setIcon((Icon) null);
		this.setBorder(this.border);
	}
}
