/*
 * Registers the rewrite tool: its menu action and shortcut, its configuration class, the filter it
 * installs and a settings panel for editing rewrite sets. The panel puts the tool mode controls
 * and the sets table on the left and the editor for the selected set on the right. Swapping the
 * right panel saves the previous editor first. On save, the open editor is flushed, then the
 * enabled, debugging and sets values are copied into the RewriteConfiguration before tool.update()
 * runs. Static helpers build an XML file chooser and read or write arrays of sets through
 * ConfigFileIO.
 */
package com.xk72.charles.tools.rewrite;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.util.ConfigFileIO;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class RewriteTool extends AbstractFilterTool {

    static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.rewrite.RewriteTool");
	
	public RewriteTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
	}

	@Override
	public Action getAction() {
		// Creates the action on first use and returns the same instance on later calls.
		if (this.action == null)
			this.action = new ToolSettingsPanelAction(this, true);
		return this.action;
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Keeps the platform's menu shortcut mask and adds Alt; where that mask is Ctrl, the
		// result is Ctrl+Alt+R.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		mask |= InputEvent.ALT_DOWN_MASK;
		return KeyStroke.getKeyStroke(KeyEvent.VK_R, mask);
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		// A new panel is built on each call and reads the configuration as it is at that moment.
		return new MySettingsPanel(this, getName());
	}

	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return RewriteConfiguration.class;
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new RewriteFilter(getName());
	}
	
		
	static JFileChooser createFileChooser() {
		final JFileChooser fc = FileChooserFactory.getFileChooser();
		final CertificateFileFilter f = new CertificateFileFilter();
		f.setExtension("xml");
		f.setDescription("Rewrite Set XML Files");
		fc.addChoosableFileFilter(f);
		return fc;
	}
	
	static RewriteSet[] readRewriteSets(final File file) {
		try {
			// Any failure is logged and turns into null, so callers must check for null. This
			// includes a file whose content is not a RewriteSet array, where the cast throws
			// ClassCastException.
			return (RewriteSet[]) ConfigFileIO.read(file);
		} 
		catch (final Exception ex) {
			LOG.log(Level.WARNING, ex.toString(), ex);
		}
		
		return null;
	}
	
	/**
	 * Returns true once written; any exception is logged and reported as false rather than thrown.
	 */
	static boolean writeRewriteSets(RewriteSet[] rewriteSets, final File file) {
		try {
			ConfigFileIO.write(file, rewriteSets);
			return true;
		} 
		catch (final Exception ex) {
			LOG.log(Level.WARNING, ex.toString(), ex);
		}

		return false;
	}

	
	
	// SETTINGS PANEL ///////////////////////////////////////////////////////
	
	static class MySettingsPanel extends SettingsPanel {
		final RewriteTool tool;
		/**
		 * pMode and the save methods are also reached from listener and table classes in this
		 * package, not only from this class.
		 */
		ToolModePanel pMode;
		RewriteSetsTableModel setsTableModel;
		JPanel rightPanel;
		
		
		public MySettingsPanel(final RewriteTool tool, final String name) {
			super(name);
			this.tool = tool;
			
			setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

			final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();
			
			pMode = new ToolModePanel(this);
			pMode.setToolEnabled(configuration.isToolEnabled());
			pMode.setDebugging(configuration.isDebugging());
			
			
			setsTableModel = new RewriteSetsTableModel(configuration.getSets());
			
			final SettingsTableEditor<RewriteSet> setsTable = new RewriteSetsTable(this, setsTableModel, tool);
			setsTable.setHeight(234);
			setsTable.getTable().setTableHeader(null);
			setsTable.getTable().setRowSelectionAllowed(true);
			setsTable.getTable().setShowGrid(false);
			setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
			setsTable.setInsertIndex(1);
			
			pMode.setTableEditor(setsTable);
			
			
			final JPanel leftPanel = new JPanel(FormUtils.createZeroInsetLayout(null, false, true));
			leftPanel.add(FormUtils.createTextArea(ctx.getBundle().getString("tools.Rewrite.blurb")));
			leftPanel.add(pMode.getPanel());
			setsTable.addTo(leftPanel);

			rightPanel = new JPanel(FormUtils.createLayout());
			
			// Two columns: the left grows from 200lp and the right from 400lp, with a unit gap
			// between them, and both fill the height.
			setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
			add(leftPanel);
			add(rightPanel);
			
			setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, setsTable));
			pMode.addChangeListener(new ToolModeListener(this, tool));
		}
		
		/**
		 * Commits the right editor only when it is a set editor; a plain placeholder panel has
		 * nothing to save, so the result is true.
		 */
		final boolean saveRightPanel() throws SettingsException {
			if (rightPanel instanceof RewriteSetPanel) {
				((RewriteSetPanel)rightPanel).preSave();
				return ((RewriteSetPanel)rightPanel).save();
			}
			return true;
		}
		
		/**
		 * The outgoing editor is saved before removal so its edits are not lost. A save failure is
		 * logged and the swap still happens. validate and repaint follow because the component
		 * tree changed after layout.
		 */
		void setRightPanel(final JPanel panel) {
			try {
				saveRightPanel();
			} 
			catch (final SettingsException ex) {
				LOG.log(Level.WARNING, ex.toString(), ex);
			}

			remove(this.rightPanel);
			this.rightPanel = panel;
			add(panel);
			validate();
			repaint();
		}		
		
		@Override
		public boolean preSave() throws SettingsException {
			saveRightPanel();
			return super.preSave();
		}

		@Override
		public boolean save() {
			try {
				if (!saveRightPanel())
					return false;
			} 
			catch (final SettingsException ex) {
				// save() cannot declare the checked exception, so a failure here is rethrown as an
				// unchecked one.
				throw new IllegalStateException("Save editor should not have thrown an exception", ex);
			}
			
			final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();
			configuration.setToolEnabled(pMode.isToolEnabled());
			configuration.setDebugging(pMode.isDebugging());
			configuration.setSets(setsTableModel.getRows());
			
			// Runs only after the enabled, debugging and sets values have all been stored in the
			// configuration.
			tool.update();
			
			return true;
		}
	}
	
}
