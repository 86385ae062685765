/*
 * Wraps an EditableTableModel in a configured table and lazily builds a panel holding an optional
 * wrapped title, the scrolling table and Add/Remove buttons. Title, height, insert index and add
 * handler are read only when that panel is built on the first addTo, so their setters must be
 * called before it. Add passes the add handler and insert index to AddRowAction. Remove is also
 * bound to the Delete and Backspace keys, and listeners update the buttons as selection, table
 * enabling, cell editing and model contents change.
 */
package com.xk72.charles.gui.lib;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class SettingsTableEditor<T> {
  /**
   * Height in MigLayout logical pixels of the table's layout row, used until setHeight changes it.
   */
  private static final int DEFAULT_ROW_HEIGHT = 150;
  protected JTable table;
  protected EditableTableModel<T> model;
  private String title;
  private int height;
  protected int insertIndex;
  private JPanel mainPanel;
  private JPanel buttonPanel;
  private JTextArea textArea;
  protected FormPanelCustomizer<T> addHandler;

  public SettingsTableEditor(EditableTableModel<T> model) {
    this(model, null);
  }

  public SettingsTableEditor(EditableTableModel<T> model, TableConfigurer tc) {
    this(model, tc, null);
  }

  public SettingsTableEditor(EditableTableModel<T> model, TableConfigurer tc, TableRowSorter<? extends EditableTableModel<T>> rowSorter) {
    this.height = DEFAULT_ROW_HEIGHT;
    this.model = model;
    this.table = new SettingsEditorTable(this, model, model, tc);
    UIUtils.configureTable(this.table);
    if(rowSorter != null) {
      this.table.setRowSorter(rowSorter);
    }
    // Only checkable models get the header mouse listener.
    if(model instanceof CheckableTableModel) {
      this.table.getTableHeader().addMouseListener(new CheckableHeaderListener(this, model));
    }
  }

  public final void requestTableFocus() {
    this.table.requestFocusInWindow();
  }

  public final void setTableEnabled(boolean enabled) {
    this.table.setEnabled(enabled);
    // Clearing the selection after toggling leaves no row selected, so selection listeners such as
    // the Remove button's see an empty selection.
    this.table.getSelectionModel().clearSelection();
    // textArea stays null until buildUi runs with a non-empty title.
    if(this.textArea != null) {
      this.textArea.setEnabled(enabled);
    }
  }

  private void buildUi() {
    TableUtils.setTerminateEditOnFocusLost(table);
    TableUtils.setupTable(table);
    EnabledTableCellRenderer.wrapDefaultRenderer(table, String.class);
    EnabledTableCellRenderer.wrapDefaultRenderer(table, Boolean.class);
    EnabledTableCellRenderer.wrapDefaultRenderer(table, Integer.class);
    EnabledTableCellRenderer.wrapHeaderRenderer(table);

    // The row edit mouse listener is installed only if an add handler was set before the panel was
    // built.
    if (addHandler != null) {
      table.addMouseListener(new RowEditMouseListener(this));
    }
    model.addTableModelListener(new InsertSelectionListener(this));

    // The title row goes into the row constraints only for a non-empty title; with height 150 a
    // title gives "[][150lp,fill][]" and no title gives "[150lp,fill][]".
    boolean hasTitle = title != null && title.length() > 0;
    mainPanel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", (hasTitle ? "[]" : "") + "[" + height + "lp,fill][]"));
    if (hasTitle) {
      textArea = FormUtils.createWrappedTextArea(title, 500);
      textArea.setEnabled(table.isEnabled());
      mainPanel.add(textArea);
    }
    JScrollPane scrollPane = new JScrollPane(table);
    // The scroll pane width is taken from the table's preferred width at build time and is not
    // recomputed later.
    mainPanel.add(scrollPane, "push,width " + table.getPreferredSize().width + "px");
    buttonPanel = createButtonPanel();
    mainPanel.add(buttonPanel);
  }

  /**
   * Subclasses can override this to supply a different button row; the default uses the current
   * add handler and insert index.
   */
  protected JPanel createButtonPanel() {
    return createButtons(this.table, addHandler, insertIndex);
  }

  public static <T> JPanel createButtons(JTable table, FormPanelCustomizer<T> addHandler, int insertIndex) {
    // Make Add and Remove Buttons
    JButton addButton = new JButton("Add");
    addButton.addActionListener(new AddRowAction(table, addHandler, insertIndex));
    final RemoveRowsAction removeAction = new RemoveRowsAction("Remove", table);
    JButton removeButton = new JButton(removeAction);
    // Remove always starts disabled and Add starts disabled only for a disabled table; the
    // listeners attached below change them afterwards.
    if (!table.isEnabled()) {
      addButton.setEnabled(false);
    }
    removeButton.setEnabled(false);
    // Delete and Backspace both map to the "delete" action key, which runs the Remove action while
    // the table or one of its descendants has focus.
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
    table .getActionMap().put("delete", removeAction);
    table.getSelectionModel().addListSelectionListener(new ButtonSelectionListener(removeButton, table));
    table.addPropertyChangeListener("enabled", new SelectionButtonsUpdater(addButton, removeButton, table));
    table.addPropertyChangeListener("tableCellEditor", new EditorButtonBinder(removeButton, table));
    table.getModel().addTableModelListener(new TableChangeButtonUpdater(removeButton, table));

    JPanel buttonPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
    buttonPanel.add(addButton, "split,wmin button");
    buttonPanel.add(removeButton, "wmin button");
    return buttonPanel;
  }

  /**
   * Returns true as soon as the model reports any selected row removable, and false for an empty
   * selection; the cast throws ClassCastException if the table model is not an EditableTableModel.
   */
  static <T> boolean hasRemovableSelection(JTable table) {
    EditableTableModel<T> model = (EditableTableModel<T>)table.getModel();
    int[] rows = table.getSelectedRows();
    for (int row : rows) {
      if (model.isRemovable(row))
        return true;
    }
    return false;
  }

  public final JTable getTable() {
    return this.table;
  }

  private String getTitle() {
    return title;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  private int getHeight() {
    return height;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  private int getInsertIndex() {
    return insertIndex;
  }

  public final void setInsertIndex(int insertIndex) {
    this.insertIndex = insertIndex;
  }

  public final EditableTableModel<T> getModel() {
    return this.model;
  }

  /**
   * The UI is built on the first call only, so setting the title, height or add handler afterwards
   * does not change an already built panel.
   */
  private JPanel getMainPanel() {
    if(this.mainPanel == null) {
      buildUi();
    }
    return this.mainPanel;
  }

  public final void addTo(Container container) {
    addTo(container, null);
  }

  public final void addTo(Container container, String constraints) {
    // "grow,push" is always passed, with any extra constraints appended after a comma, so "span 2"
    // gives "grow,push,span 2".
    container.add(getMainPanel(), "grow,push" + (constraints != null ? "," + constraints : ""));
  }

  private FormPanelCustomizer<T> getAddHandler() {
    return this.addHandler;
  }

  public final void setAddHandler(FormPanelCustomizer<T> addHandler) {
    this.addHandler = addHandler;
  }
}
