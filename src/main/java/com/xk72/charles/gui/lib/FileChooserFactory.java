/*
 * Keeps a single shared JFileChooser for the application and drives the save flow around it.
 * getFileChooser creates the chooser lazily in the configured startup directory. On every call it
 * resets filters, title, button text and selection mode, so each caller starts from the same
 * settings while the directory carries over between uses. saveWithChooser takes the handler's
 * default file if it has one. Otherwise it loops on the save dialog until the user settles on a
 * usable file or cancels, then writes through FileUtils and reports any failure in an alert.
 */
package com.xk72.charles.gui.lib;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.util.FileUtils;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

public final class FileChooserFactory {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.FileChooserUtil");
	private static JFileChooser fileChooser;

	public static JFileChooser getFileChooser() {
		String directory;
		File startDirectory;
		if (fileChooser == null) {
			// A configured directory that is unset or no longer exists falls back to the chooser's
			// own default directory.
			if ((directory = CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getCurrentDirectory()) == null || !(startDirectory = new File(directory)).exists()) {
				startDirectory = null;
			}

			if (startDirectory != null) {
				fileChooser = new JFileChooser(startDirectory);
			} else {
				fileChooser = new JFileChooser();
			}
		}

		// The chooser is shared, so these settings are reset each time; otherwise a previous
		// caller's filters, title or selection mode would carry into the next dialog. Mode 0 is
		// FILES_ONLY.
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.resetChoosableFileFilters();
		fileChooser.setDialogTitle((String) null);
		fileChooser.setApproveButtonText((String) null);
		fileChooser.setFileSelectionMode(0);
		fileChooser.setMultiSelectionEnabled(false);
		return fileChooser;
	}

	/**
	 * Returns a new chooser in the shared chooser's current directory. It holds no file that
	 * another use of the shared chooser selected.
	 */
	public static JFileChooser createFileChooser() {
		return new JFileChooser(getFileChooser().getCurrentDirectory());
	}

	/**
	 * Returns the shared chooser as is, without any reset. It is null until getFileChooser has run
	 * once.
	 */
	public static JFileChooser getCurrentFileChooser() {
		return fileChooser;
	}

	/**
	 * Looks up a public setFileName(String) on the chooser's UI class by reflection, and does
	 * nothing when the UI has no such method or the call fails.
	 */
	private static void setFileNameQuietly(JFileChooser chooser, String fileName) {
		FileChooserUI ui = chooser.getUI();

		try {
			Method method;
			(method = ui.getClass().getMethod("setFileName", String.class)).invoke(ui, fileName);
		} catch (NoSuchMethodException e) {
			return;
		} catch (SecurityException e) {
			return;
		} catch (IllegalAccessException e) {
			return;
		} catch (IllegalArgumentException e) {
			return;
		} catch (InvocationTargetException e) {
			return;
		}
	}

	public static boolean saveWithChooser(JFileChooser chooser, FileExportHandler handler) {
		return saveWithChooser(chooser, (String) null, handler);
	}

	public static boolean saveWithChooser(JFileChooser chooser, String fileName, FileExportHandler handler) {
		String extension;
		// Makes the same reflective call as setFileNameQuietly to pre-fill the name field when the
		// UI supports it. Any failure is ignored.
		if (fileName != null) {
			String name = fileName;
			JFileChooser nameChooser = chooser;
			FileChooserUI ui = chooser.getUI();

			try {
				Method method;
				(method = ui.getClass().getMethod("setFileName", String.class)).invoke(ui, name);
			} catch (NoSuchMethodException e) {
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}
		}

		int result;
		File file;
		FileFilter filter = null;
		// When the handler supplies a default file, no dialog is shown, and the file is written
		// with a null filter.
		if ((file = handler.getDefaultFile()) == null) {
			// Result 0 is APPROVE_OPTION. Each retry below sets file to null and continues, which
			// evaluates this condition again and reopens the dialog.
			while ((result = chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())) == 0 && (file = chooser.getSelectedFile()) != null) {
				// From here on the file returned by the handler, not the raw selection, is checked
				// and written.
				file = handler.approveFile(file);
				filter = chooser.getFileFilter();
				// 46 is '.', so a name without a dot has no extension. Under a
				// CertificateFileFilter, "trace" becomes "trace." plus that filter's extension.
				// Under any other filter the user is asked to pick a type and the dialog reopens.
				if (file.getName().indexOf(46) == -1) {
					if (filter instanceof CertificateFileFilter) {
						file = new File(file.getParentFile(), file.getName() + "." + ((CertificateFileFilter) filter).getExtension());
					} else {
						ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "Please choose a file type and try again.", "Save Failed", 0);
						file = null;
						continue;
					}
				} else if (!(filter instanceof CertificateFileFilter)) {
					// The extension is everything after the first dot, so "a.b.c" yields "b.c".
					// The first CertificateFileFilter with exactly that extension replaces the
					// selected filter; with no match, the selected filter stays.
					extension = file.getName().substring(file.getName().indexOf(46) + 1);
					FileFilter[] filters = chooser.getChoosableFileFilters();
					FileFilter[] candidates = filters;
					int count = filters.length;

					for (int index = 0; index < count; ++index) {
						FileFilter candidate = candidates[index];
						if (candidate instanceof CertificateFileFilter) {
							CertificateFileFilter typedFilter;
							if (extension.equals((typedFilter = (CertificateFileFilter) candidate).getExtension())) {
								filter = candidate;
								break;
							}
						}
					}
				}

				if (file.exists()) {
					// Option 0 is "Replace". Cancel, or closing the prompt (-1), clears the file
					// and reopens the save dialog rather than ending the save.
					if ((result = ExtendedJOptionPane.chooseOption(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "A file named \"" + file.getName() + "\" already exists.", "Replace Existing File", 2, 2, (Icon) null, new String[]{"Replace", "Cancel"}, "Replace")) != 0) {
						file = null;
						continue;
					}
				}
				break;
			}
		}

		if (file != null) {
			try {
				// The handler is wrapped together with the filter settled on above, and setFile
				// runs only after the write succeeds.
				FileUtils.writeFile(file, new FilteredFileHandler(handler, filter));
				handler.setFile(file);
				return true;
			} catch (Exception e) {
				logger.log(Level.WARNING, e.toString(), e);
				// A ConcurrentModificationException gets its own message; any other failure is
				// described by ErrorMessages.
				if (e instanceof ConcurrentModificationException) {
					ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "The recording session was updated while being saved to file, please try again.\n\nYou may need to stop recording to successfully complete the operation.", "Save Failed", 0);
				} else {
					ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), ErrorMessages.describe(e), "Save Failed", 0);
				}
			}
		}

		// Reached on cancel, on a failed write, and when an approved dialog returns no selected
		// file.
		return false;
	}
}
