/*
 * When the mode panel changes and the tool is disabled, replaces the right-hand editor with an
 * empty panel; setRightPanel saves the outgoing set editor first.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

	final class ToolModeListener implements ChangeListener {
		private RewriteTool tool;
		private RewriteTool.MySettingsPanel panel;
		
		ToolModeListener(final RewriteTool.MySettingsPanel panel, final RewriteTool tool) {
			this.panel = panel;
		}
		
		public final void stateChanged(final ChangeEvent e) {
			if (!panel.pMode.isToolEnabled())
				panel.setRightPanel(new JPanel(FormUtils.createLayout()));
		}
	}
