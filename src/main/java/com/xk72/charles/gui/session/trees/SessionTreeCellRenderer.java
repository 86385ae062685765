/*
 * Draws cells in the session trees. The superclass sets up the label first, then this adds an icon
 * chosen by the node's MIME type and a background colour taken from the node's highlight property.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.MimeTypeRegistry;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.model.ModelNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SessionTreeCellRenderer extends CharlesTreeCellRenderer
{
	public Component getTreeCellRendererComponent(
		JTree jtree, 
		Object value,
		boolean selected, 
		boolean expanded, 
		boolean leaf, 
		int row, 
		boolean hasFocus)
	{
		// The superclass call comes first, so the icon and background set below override what it
		// chose.
		super.getTreeCellRendererComponent(jtree, value, selected, expanded, leaf, row, hasFocus);
		
		// Cells from a DefaultMutableTreeNode tree, as built by SequenceTreeModel, are unwrapped
		// to their user object first.
		if(value instanceof DefaultMutableTreeNode)
		{
			value = ((DefaultMutableTreeNode)value).getUserObject();
		}
		
		if(value instanceof ModelNode)
		{
			ModelNode modelNode = (ModelNode)value;

			String mimeType;

			// When no icon name is found, the icon set by the superclass is kept.
			if ((mimeType = MimeTypeRegistry.getIconName(modelNode)) != null)
			{
				setIcon(IconLibrary.getTreeIcon(mimeType, jtree));
			}

			// The colour is set on every call, even when it is null, because the same renderer
			// instance draws every row. Without this, a highlight colour from one row would carry
			// over to the next.
			Color color = (Color)modelNode.getProperty("HighlightManager.Color");
			setBackgroundNonSelectionColor(color);
		}
		else
		{
			setBackgroundNonSelectionColor(null);
		}

		return this;
	}
}
