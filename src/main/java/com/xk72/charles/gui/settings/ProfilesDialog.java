/*
 * Lets the user view, switch, rename, create and delete configuration profiles in a table dialog.
 * The dialog wraps a two-column table model in a SettingsTableEditor, which drives the model's
 * add, remove and edit methods. The model caches the profile list and the current profile name
 * from CharlesContext. Every change is sent to the context first, then the cache is re-read and
 * listeners are told which rows changed.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.SettingsTableEditor;

import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class ProfilesDialog extends PackAwareJDialog {

  final CharlesContext ctx = CharlesContext.getInstance();

  public ProfilesDialog(Frame parent, String title) {
    super(parent, title);
    getContentPane().setLayout(FormUtils.createDialogLayout());
    JPanel contentPane = new JPanel(FormUtils.createPanelLayout(null, false));
    getContentPane().add(contentPane, "push, grow");
    ProfilesTableModel tableModel = new ProfilesTableModel();
    // The row sorter shares the same model, so row events fired by reloadProfiles also reach the
    // sorter.
    SettingsTableEditor sd = new SettingsTableEditor<String>(tableModel, new ProfilesTableCustomizer(this), new TableRowSorter(tableModel));
    // Mode 1 is ListSelectionModel.SINGLE_INTERVAL_SELECTION, so a delete always acts on one
    // contiguous block of rows.
    sd.getTable().setSelectionMode(1);
    StringBuilder description = new StringBuilder();

    description.append("Profiles contain a complete copy of all your configuration settings.\n");
    description.append("\n");
    description.append("The currently active profile is updated each time you change your current settings, ");
    description.append("when you change your active profile all your settings are reverted to the state they were in when you last used that profile.\n");
    description.append("\n");
    description.append("Be aware that if you import a saved configuration it will overwrite the settings for your current profile.  ");
    description.append("We recommend using import/export to backup or create a snapshot of your current configuration and profiles to maintain multiple parallel workspaces.\n");
    sd.setTitle(description.toString());
    // Binds Escape anywhere in the dialog to the "escape" action, which ProfilesDialogCloseAction
    // handles.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    getRootPane().getActionMap().put("escape", new ProfilesDialogCloseAction(this));
    setResizable(true);
    pack();
    setLocationRelativeTo(getOwner());
    sd.addTo(contentPane);
  }

  private void close() {
    dispose();
  }

  /**
   * Package-level static entry point so helper classes can dispose a given dialog without reaching
   * its private close().
   */
  static void close(ProfilesDialog dialog) {
    dialog.dispose();
  }

  /**
   * Column 0 shows a Boolean that is true for the current profile, and column 1 shows the profile
   * name.
   */
  class ProfilesTableModel extends AbstractTableModel implements EditableTableModel<String> {

    private List<String> profiles = null;
    private String current = null;

    public ProfilesTableModel() {
      reloadProfiles();
    }

    // Re-reads the profiles from the context and notifies listeners of the changed rows
    private void reloadProfiles() {
      // Uses the size before the re-read to choose the events: for example, going from 3 to 5
      // profiles marks rows 0-2 as updated and inserts rows 3-4, while going from 5 to 3 marks 0-2
      // as updated and deletes 3-4.
      int oldSize = profiles == null ? 0 : profiles.size();
      profiles = ctx.getProfiles();
      current = ctx.getCurrentProfile();
      int size = profiles.size();
      if (size < oldSize) {
        this.fireTableRowsUpdated(0, size - 1);
        this.fireTableRowsDeleted(size, oldSize - 1);
      } else if (size > oldSize) {
        this.fireTableRowsUpdated(0, oldSize - 1);
        this.fireTableRowsInserted(oldSize, size - 1);
      } else {
        this.fireTableRowsUpdated(0, oldSize - 1);
      }
    }

    public int getColumnCount() {
      return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0) {
        return Boolean.class;
      } else {
        return String.class;
      }
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "Active";
        case 1:
          return "Name";
      }
      return null;
    }

    public int getRowCount() {
      return profiles.size();
    }

    public String getRowAt(int rowIndex) {
      throw new UnsupportedOperationException();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      String profile = profiles.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return profile.equals(current);
        case 1:
          return profile;
      }
      return null;
    }

    /**
     * The Active checkbox stays editable on every row, but the name of "default" (or a null entry)
     * cannot be edited.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if (columnIndex == 1) {
        String profile = profiles.get(rowIndex);
        if (profile == null || "default".equals(profile)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      String profile = profiles.get(rowIndex);
      if (columnIndex == 0) {
        // Only a tick activates a profile; unticking the active row does nothing, and the reload
        // below redraws it as still ticked.
        if (Boolean.TRUE.equals(value)) {
          try {
            ctx.restoreProfile(profile);
            current = profile;
          } catch (Exception e) {
            ctx.error("Error", "Error restoring profile " + profile, e);
          }
        }
      } else if (columnIndex == 1) {
        // String.valueOf keeps a null edit from throwing here; an unchanged name skips the rename
        // call.
        String newName = String.valueOf(value);
        if (!newName.equals(profile)) {
          try {
            ctx.renameProfile(profile, newName);
            profiles.set(rowIndex, newName);
            // Re-reads the current name because renaming the active profile changes what current
            // must match.
            current = ctx.getCurrentProfile();
          } catch (Exception e) {
            ctx.error("Error", "Error renaming profile.", e);
          }
        }
      }
      // Runs even after a failed activation or rename, so the table always shows the context's
      // actual state.
      reloadProfiles();
    }

    public void setRowAt(int rowIndex, String object) {
      throw new UnsupportedOperationException();
    }

    /**
     * Picks the first free name: if "Untitled" exists it tries "Untitled 0", then "Untitled 1",
     * and so on, checked against a fresh list each time.
     */
    public String newRow() {
      String name = "Untitled";
      int n = 0;
      while (ctx.getProfiles().contains(name)) {
        name = "Untitled " + n;
        n++;
      }
      return name;
    }

    public int addRow(String row) {
      try {
        ctx.createProfile(row);
      } catch (Exception e) {
        ctx.error("Error", "Error creating profile " + row, e);
      }
      reloadProfiles();
      // Gives the new row's position after the reload, or -1 if the name is not in the refreshed
      // list.
      return profiles.indexOf(row);
    }

    /**
     * The default profile and the active profile can never be removed.
     */
    public boolean isRemovable(int rowIndex) {
      String profile = profiles.get(rowIndex);
      if (profile != null && !profile.equals("default") && !profile.equals(current)) {
        return true;
      }
      return false;
    }

    public void removeRows(int[] selectedIndices, int[] rowIndices) {
      String message = "Are you sure you want to delete all selected profiles? This action cannot be undone.";
      // When fewer row indices than selected indices arrive, the message explains why some
      // selected profiles will stay.
      if (selectedIndices.length != rowIndices.length) {
        message += " Note that the default profile and the currently active profile cannot be deleted.";
      }
      int ret = ExtendedJOptionPane.showConfirmDialog(ProfilesDialog.this, message, "Delete Profiles", JOptionPane.OK_CANCEL_OPTION);
      // Cancel or closing the dialog deletes nothing.
      if (ret == JOptionPane.OK_OPTION) {
        // Each deletion fails on its own and reports its error; the rest still run, and the table
        // reloads once at the end.
        for (int rowIndex : rowIndices) {
          String profile = profiles.get(rowIndex);
          try {
            ctx.deleteProfile(profile);
          } catch (Exception e) {
            ctx.error("Error", "Error deleting profile " + profile, e);
          }
        }
        reloadProfiles();
      }
    }

    public int[] moveRows(int[] rowIndices, int i) {
      throw new UnsupportedOperationException();
    }

    public List<String> getRows() {
      throw new UnsupportedOperationException();
    }

    public void setRows(List<String> object) {
      throw new UnsupportedOperationException();
    }
  }

}
