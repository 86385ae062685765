/*
 * Keeps panels, split panes and tabbed panes see-through across a whole component tree. When a
 * child is added, applyOpacity handles it and then walks its children, registering this same
 * listener on each matching container so that later additions are handled too. Removing any
 * container child unregisters the listener from that child. Components of other types end the
 * walk, so their descendants are neither changed nor watched.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.plaf.UIResource;

final class AquaContainerListener implements ContainerListener {
	public final void componentRemoved(ContainerEvent event) {
		Component child;
		if ((child = event.getChild()) instanceof Container) {
			((Container) child).removeContainerListener(this);
		}

	}

	public final void componentAdded(ContainerEvent event) {
		this.applyOpacity(event.getChild());
	}

	// Makes panels, split panes and tabbed panes transparent unless they carry their own background or the "Charles.opaque" property
	private void applyOpacity(Component component) {
		if (component instanceof JPanel || component instanceof JSplitPane || component instanceof JTabbedPane) {
			JComponent jcomponent;
			Boolean opaque = (Boolean) (jcomponent = (JComponent) component).getClientProperty("Charles.opaque");
			Color background;
			// A background set explicitly, rather than a look-and-feel UIResource, leaves opacity
			// untouched. Only a null or default background is overridden.
			if ((background = component.getBackground()) == null || background instanceof UIResource) {
				if (opaque != null) {
					jcomponent.setOpaque(opaque.booleanValue());
				} else {
					jcomponent.setOpaque(false);
				}
			}

			Container container;
			(container = (Container) component).addContainerListener(this);
			Component[] children;
			int count = (children = container.getComponents()).length;

			for (int index = 0; index < count; ++index) {
				this.applyOpacity(children[index]);
			}
		}

	}
}
