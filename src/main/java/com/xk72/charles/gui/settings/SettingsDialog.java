/*
 * Shows one or more SettingsPanel instances above a button row: one panel is shown directly and
 * several become tabs. The row has Cancel, an optional Apply and OK, plus Help and Import/Export
 * when some panel has help text or implements ImportExportPanel. The constructor builds the whole
 * layout, and every showing re-runs each panel's init. Saving validates all panels with preSave
 * before any panel saves, then may persist the global configuration, closes when asked, notifies
 * change listeners and records STATE_SAVED. The state field, guarded by stateMutex, lets
 * showAndWait wait on another thread for a save or close.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.util.ConfigFileIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class SettingsDialog extends PackAwareJDialog {
	
	private static final Logger log = Logger.getLogger("com.xk72.charles.gui.settings.SettingsDialog");
	
	/**
	 * Result codes for getState and showAndWait; save sets STATE_SAVED and close sets
	 * STATE_CLOSED.
	 */
	private static int STATE_PENDING = 1;
	private static int STATE_SAVED = 2;
	private static int STATE_CLOSED = 3;
	/**
	 * Changed only through setState, which wakes threads waiting in showAndWait.
	 */
	private int state;
	
	/**
	 * Tabs are added in this array's order, so a tab index is also an index into this array.
	 */
	private final SettingsPanel[] panels;
	/**
	 * When true, a successful save also persists the application configuration through
	 * CharlesContext.
	 */
	private boolean saveConfig = true;
	private boolean showApply;
	/**
	 * Created only when there are two or more panels. A null value marks the single-panel layout,
	 * which getSelectedPanel and addHelpButton rely on.
	 */
	private JTabbedPane tabPane;

	/**
	 * Created by the first addChangeListener call, so it stays null while nobody listens.
	 */
	private EventListenerList listeners;
	private final Object stateMutex = new Object();

	private String okLabel = "OK";
	private String cancelLabel = "Cancel";
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Wraps a single panel and uses that panel's title as the window title.
	 */
	public SettingsDialog(
		final Frame parent,
		final SettingsPanel panel
	) {
		this(parent, panel.getTitle(), new SettingsPanel[] { panel });
	}
	
	public  SettingsDialog(
		final Frame parent,
		final String title,
		final SettingsPanel panel
	) {
		this(parent, title, new SettingsPanel[] { panel });
	}

	/**
	 * Same as the Frame variants, but with a dialog as the owner.
	 */
	public SettingsDialog(
			final Dialog parent,
			final SettingsPanel panel
		) {
			this(parent, panel.getTitle(), new SettingsPanel[] { panel });
		}
	
	public  SettingsDialog(
			final Dialog parent,
			final String title,
			final SettingsPanel panel
		) {
			this(parent, title, new SettingsPanel[] { panel });
		}

	/**
	 * Panels must be non-empty; buildLayout throws IllegalArgumentException for a null or empty
	 * array. The owner may be a dialog or, for a sub-dialog, any window.
	 */
	public SettingsDialog(
			final Window parent,
			final String title,
			final SettingsPanel[] panels
		) {
			super(parent, title);
			this.panels = panels;
			
			setFocusTraversalPolicy(new MyFocusTraversalPolicy());
			
			buildLayout();
		}

	public SettingsDialog(
		final Frame parent,
		final String title,
		final SettingsPanel[] panels
	) {
		super(parent, title);
		this.panels = panels;
		
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());

		buildLayout();
	}
	
	@Override
	public void setVisible(final boolean visible) {
		// Panels are initialised, and the window packed and centred, only when it goes from hidden
		// to visible. Calling setVisible(true) on a dialog that is already showing does not reload
		// panel values.
		if (visible && !super.isVisible()) {
			for (final SettingsPanel panel : panels) {
				panel.init();
			}
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}
	
	@Override
	protected void packed() {
		setLocationRelativeTo(getOwner());
	}

	public String getOkLabel() {
		return okLabel;
	}

	/**
	 * Also updates the existing button, so the label can change after construction.
	 */
	public void setOkLabel(String okLabel) {
		this.okLabel = okLabel;
		if (okButton != null) {
			okButton.setText(okLabel);
		}
	}

	public String getCancelLabel() {
		return cancelLabel;
	}

	public void setCancelLabel(String cancelLabel) {
		this.cancelLabel = cancelLabel;
		if (cancelButton != null) {
			cancelButton.setText(cancelLabel);
		}
	}

	/**
	 * Shows the dialog, then waits on stateMutex while the state is STATE_PENDING, waking on each
	 * setState notification. An interrupt stops the wait and returns whatever state is current.
	 */
	public int showAndWait() {
		setVisible(true);
		synchronized (stateMutex) {
			// Re-checks the state after each wake-up, so a spurious wake-up does not end the wait.
			while (getState() == STATE_PENDING) {
				try {
					stateMutex.wait();
				} catch (final InterruptedException e) {
					break;
				}
			}
			return getState();
		}
	}
	
	public int getState() {
		return state;
	}
	
	private void setState(final int state) {
		synchronized (stateMutex) {
			// Notifies only on a real change, so setting the same state again wakes no waiters.
			if (this.state != state) {
				this.state = state;
				stateMutex.notifyAll();
			}
		}
	}
	
	/**
	 * Synchronizes on the dialog itself rather than stateMutex, so listener changes do not contend
	 * with state waits.
	 */
	public synchronized void addChangeListener(final ChangeListener changeListener) {
		if (listeners == null) {
			listeners = new EventListenerList();
		}
		listeners.add(ChangeListener.class, changeListener);
	}
	
	public synchronized void removeChangeListener(final ChangeListener changeListener) {
		if (listeners != null) {
			listeners.remove(ChangeListener.class, changeListener);
		}
	}
	
	private void initPanels() {
		for (final SettingsPanel panel : panels) {
			panel.init();
		}
		pack();
	}

	/**
	 * Buttons take showApply at construction time, so setting it later has no effect on this
	 * dialog; the OK and Cancel labels can still be changed.
	 */
	private void buildLayout() {
		getContentPane().setLayout(FormUtils.createDialogLayout());
		
		// content
		
		if (panels == null || panels.length == 0) {
			throw new IllegalArgumentException("SettingsDialog must have at least one panel");
		}
		// A single panel is added without tabs and with zero insets. With several panels, each is
		// wrapped in its own padded panel and added as a tab under its title.
		if (panels.length == 1) {
			final JPanel panel = new JPanel(new MigLayout("wrap, fill, ins 0"));
			UIUtils.enableLcdText(panel);
			panel.add(panels[0], "push, grow");
			getContentPane().add(panel, "push, grow");
		} else {
			tabPane = new JTabbedPane();
			UIUtils.enableLcdText(tabPane);
			UIUtils.addAquaContainerListener(tabPane);
			for (final SettingsPanel panel : panels) {
				final JPanel child = new JPanel(new MigLayout("wrap, fill"));
				child.add(panel, "push, grow");
				tabPane.add(panel.getTitle(), child);
			}
			getContentPane().add(tabPane, "push, grow");
		}
		
		// bottom
		
		final JPanel bottomPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
		UIUtils.enableLcdText(bottomPanel);
		
		// The MigLayout tags (cancel, apply, ok, help) let the layout order the buttons by
		// platform convention rather than by insertion order.
		cancelButton = new JButton(cancelLabel);
		cancelButton.setRequestFocusEnabled(true);
		cancelButton.addActionListener(new SettingsDialogActionListener(this));
		bottomPanel.add(cancelButton, "tag cancel,split");

		if (showApply) {
			final JButton applyButton = new JButton("Apply");
			applyButton.setRequestFocusEnabled(true);
			applyButton.addActionListener(new SettingsSaveListener(this));
			bottomPanel.add(applyButton, "tag apply");
		}
		
		okButton = new JButton(okLabel);
		okButton.setRequestFocusEnabled(true);
		// OK is the root pane's default button, so Enter triggers the SaveActionListener added
		// below.
		getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(new SaveActionListener(this));
		bottomPanel.add(okButton, "tag ok");
		
		// help / import-export
		
		boolean helpButton = false;
		boolean importExportButton = false;
		// Help is shown if any panel has non-empty help text, and Import/Export if any panel
		// implements ImportExportPanel. Per-tab listeners then adjust them for the selected tab.
		for (SettingsPanel panel : panels) {
			if (panel.getHelp() != null && panel.getHelp().length() > 0) {
				helpButton = true;
			}
			if (panel instanceof ImportExportPanel) {
				importExportButton = true;
			}
		}
		
		if (helpButton) {
			addHelpButton(bottomPanel);
		}
		
		if (importExportButton) {
			
			final JButton importButton = new JButton("Import");
			final JButton exportButton = new JButton("Export");
			importButton.addActionListener(new SettingsImportAction(this));
			// Exports only the selected panel's configuration. The chooser suggests '<title>.xml',
			// and a name not ending in .xml gets it appended, so 'proxies' is saved as
			// 'proxies.xml' in the chosen folder. The check is case-sensitive, so 'P.XML' becomes
			// 'P.XML.xml'. A write failure is only logged.
			exportButton.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent actionEvent) {
					final SettingsPanel panel = getSelectedPanel();
					if (panel instanceof ImportExportPanel) {
						final JFileChooser fileChooser = createXmlFileChooser();
						fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fileChooser.setSelectedFile(new File(panel.getTitle() + ".xml"));
						if (fileChooser.showSaveDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
							File file = fileChooser.getSelectedFile();
							if (!file.getName().endsWith(".xml")) {
								file = new File(file.getParentFile(), file.getName() + ".xml");
							}
							final ImportExportPanel importExportPanel = (ImportExportPanel)panel;
							Configuration export = importExportPanel.getExportConfiguration();
							writeConfigFile(export, file);
						}
					}
				}
			});
			
			// Holds both buttons so they can be shown or hidden together.
			final JPanel importExportPanel = new EnableAwareJPanel(new MigLayout("fill,ins 0", "[center]"));
			importExportPanel.add(importButton, "split,wmin button");
			importExportPanel.add(exportButton, "wmin button");
			
			// With tabs, visibility follows the selected tab; with one panel, it is fixed once by
			// the check below.
			if (tabPane != null) {
				tabPane.addChangeListener(new ImportExportVisibilityListener(this, importExportPanel));
			}
			importExportPanel.setVisible(getSelectedPanel() instanceof ImportExportPanel);
			
			// hidemode 2 makes the hidden group take no size and no gaps in the row.
			bottomPanel.add(importExportPanel, "hidemode 2");
		}
		
		getContentPane().add(bottomPanel, "gaptop u");
		
		// On macOS the menu-shortcut W (Command-W) also closes the dialog, and Escape closes it on
		// every platform. Both go through close, which disposes without saving and sets
		// STATE_CLOSED.
		if (MacOSManager.isAvailable()) {
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
		}
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
		getRootPane().getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				close();
			}
		});
		getRootPane().setFocusable(true);
		
		setResizable(true);
	}
	
	private void addHelpButton(final JPanel bottomPanel) {
		JButton helpButton;
		helpButton = new JButton("Help");
		helpButton.putClientProperty("Quaqua.Button.style", "help");
		helpButton.putClientProperty("JButton.buttonType", "help");
		bottomPanel.add(helpButton, "tag help");

		helpButton.addActionListener(new SettingsHelpActionListener(this));

		// With one panel, Help is enabled when its help is non-null. With tabs,
		// SettingsHelpButtonListener updates the button on every tab change.
		if (panels.length == 1) {
			helpButton.setEnabled(panels[0].getHelp() != null);
		} else {
			tabPane.addChangeListener(new SettingsHelpButtonListener(this, helpButton));
		}
	}
	
	/**
	 * Tab i shows panels[i] because tabs were added in array order; without tabs, the only panel
	 * is returned.
	 */
	final SettingsPanel getSelectedPanel() {
		if (this.tabPane != null) {
			return panels[tabPane.getSelectedIndex()];
		} else {
			return panels[0];
		}
	}
		
	private JPanel createImportExportPanel() {
		final JButton importButton = new JButton("Import");
		final JButton exportButton = new JButton("Export");
		importButton.addActionListener(new SettingsImportAction(this));
		exportButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				final SettingsPanel panel = getSelectedPanel();
				if (panel instanceof ImportExportPanel) {
					final JFileChooser fileChooser = createXmlFileChooser();
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fileChooser.setSelectedFile(new File(panel.getTitle() + ".xml"));
					if (fileChooser.showSaveDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						if (!file.getName().endsWith(".xml")) {
							file = new File(file.getParentFile(), file.getName() + ".xml");
						}
						final ImportExportPanel importExportPanel = (ImportExportPanel)panel;
						Configuration export = importExportPanel.getExportConfiguration();
						writeConfigFile(export, file);
					}
				}
			}
		});
		
		final JPanel importExportPanel = new EnableAwareJPanel(new MigLayout("fill,ins 0", "[center]"));
		importExportPanel.add(importButton, "split,wmin button");
		importExportPanel.add(exportButton, "wmin button");
		
		if (tabPane != null) {
			tabPane.addChangeListener(new ImportExportVisibilityListener(this, importExportPanel));
		}
		importExportPanel.setVisible(getSelectedPanel() instanceof ImportExportPanel);
		return importExportPanel;
	}
	
	/**
	 * Adds the xml extension to a CertificateFileFilter described from the dialog title, for
	 * example 'Proxies XML Files' for a dialog titled Proxies.
	 */
	private JFileChooser createXmlFileChooser() {
		final JFileChooser fileChooser = FileChooserFactory.getFileChooser();
		final CertificateFileFilter certificateFileFilter = new CertificateFileFilter();
		certificateFileFilter.addExtension("xml");
		certificateFileFilter.setDescription(getTitle() + " XML Files");
		fileChooser.addChoosableFileFilter(certificateFileFilter);
		return fileChooser;
	}
	
	/**
	 * Returns null after logging any read failure, so the import path treats an unreadable file
	 * like a file of the wrong type.
	 */
	static Object readConfigFile(final File file) {
		try {
			return ConfigFileIO.read(file);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.toString(), e);
			return null;
		}
	}
	
	/**
	 * Returns false instead of throwing, and the failure is only logged.
	 */
	static boolean writeConfigFile(final Configuration data, final File file) {
		try {
			ConfigFileIO.write(file, data);
			return true;
		} catch (Exception e) {
			log.log(Level.WARNING, e.toString(), e);
			return false;
		}
	}

	/**
	 * Works in two passes: every panel's preSave runs before any panel saves, so a validation
	 * failure leaves all panels unsaved. A false result from preSave or save stops at that panel.
	 * A SettingsException is shown as 'field: message' under '<title> Error', or as the message
	 * alone when the field is null. Because the event and STATE_SAVED come after close, the final
	 * state is STATE_SAVED even when close is true.
	 */
	protected boolean save(final boolean close) {
		try {
			for (final SettingsPanel panel : panels) {
				try {
					if (!panel.preSave()) {
						return false;
					}
				} catch (SettingsException e) {
					final String field = e.getField();
					ExtendedJOptionPane.showMessageDialog(SettingsDialog.this, (field != null ? field + ": " : "") + e.getMessage(), panel.getTitle() + " Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			for (final SettingsPanel panel : panels) {
				if (!panel.save()) {
					return false;
				}
			}
			
			if (saveConfig) {
				CharlesContext.getInstance().saveConfig();
			}
			
			if (close) {
				close();
			}
			
			fireChangeEvent(new ChangeEvent(this));
			setState(STATE_SAVED);
			
			return true;
		} catch (final RuntimeException e) {
			log.log(Level.WARNING, e.toString(), e);
			ExtendedJOptionPane.showException(SettingsDialog.this, e, "Charles Settings", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * getListeners returns a new array, so a listener that removes itself during the event does
	 * not disturb the loop.
	 */
	private void fireChangeEvent(ChangeEvent changeEvent) {
		if (listeners != null) {
			for (final ChangeListener changeListener : listeners.getListeners(ChangeListener.class)) {
				changeListener.stateChanged(changeEvent);
			}
		}
	}
	
	/**
	 * Disposes the window before setting STATE_CLOSED, so a thread woken in showAndWait sees the
	 * window already gone.
	 */
	final void close() {
		dispose();
		setState(STATE_CLOSED);
	}
	
	public boolean isSaveConfig() {
		return saveConfig;
	}
	
	public void setSaveConfig(boolean saveConfig) {
		this.saveConfig = saveConfig;
	}
	
	public boolean isShowApply() {
		return showApply;
	}
	
	public void setShowApply(boolean showApply) {
		this.showApply = showApply;
	}
	
	/**
	 * While the default component is looked up, only buttons, combo boxes,
	 * text components and toggle buttons are accepted.
	 */
	private static class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
		
		/**
		 * A per-thread flag, so a default-component lookup on one thread does not change accept on
		 * another. Only slot 0 is used.
		 */
		private static final ThreadLocal<boolean[]> defaultFlag = new BooleanFlagThreadLocal();
		
		@Override
		public Component getDefaultComponent(final Container container) {
			// The flag is cleared in finally, so ordinary traversal is not filtered afterwards,
			// even if the lookup throws. If no control qualifies, the second lookup runs without
			// the filter and takes any focusable component.
			defaultFlag.get()[0] = true;
			try {
				final Component defaultComponent = super.getDefaultComponent(container);
				if (defaultComponent != null) {
					return defaultComponent;
				}
			} finally {
				defaultFlag.get()[0] = false;
			}
			return super.getDefaultComponent(container);
		}

		@Override
		protected boolean accept(Component component) {
			// Keeps the base acceptance check; the control filter can only narrow it.
			boolean accept = super.accept(component);
			if (defaultFlag.get()[0]) {
				if (!accept) {
					return false;
				}
				return isFocusableControl(component);
			} else {
				return accept;
			}
		}
		
		private static boolean isFocusableControl(final Component component) {
			return
				component instanceof JButton ||
				component instanceof JComboBox ||
				component instanceof JTextComponent ||
				component instanceof JToggleButton;
		}
		
	}
	
}
