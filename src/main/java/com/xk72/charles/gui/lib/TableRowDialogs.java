/*
 * Builds and shows modal dialogs of two kinds: a content panel with an OK/Cancel bar and optional
 * extra buttons, or bare content that closes on Escape or Enter. createDialog makes the dialog a
 * child of the frame holding the reference component, or of the main frame if there is none. It
 * packs the dialog and centres it on that component, climbing to ancestors until the dialog's
 * top-left corner falls inside the screen bounds less a 50-pixel margin. Dialogs dispose on close
 * and cannot shrink below their packed size. Instances separately capture one table row's values,
 * with equality and hashing over those values.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class TableRowDialogs
{
  /**
   * One table row's cell values, in model column order.
   */
  private Object[] values;

  public TableRowDialogs()
  {
  }
  
  public static JDialog showDialog(String title, Component contents, ActionListener okListener, Component disposeOnEscape)
  {
    return showButtonDialog(title, contents, null, okListener, null, disposeOnEscape);
  }

  private static JDialog showSimpleDialog(String title, Component contents, Component focus, ActionListener okListener, Component disposeOnEscape)
  {
    return showButtonDialog(title, contents, null, okListener, null, disposeOnEscape);
  }

  /**
   * Extra buttons go at the left of the bar; Cancel and OK carry MigLayout's cancel and ok tags,
   * so their order follows the platform's button order.
   */
  public static JDialog showButtonDialog(String title, Component contents, Component focus, ActionListener okListener, JButton[] buttons, Component disposeOnEscape)
  {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(FormUtils.createDialogLayout());

    JPanel centerPanel = new JPanel(FormUtils.createZeroInsetLayout(null, false, false));
    centerPanel.add(contents, "push");

    mainPanel.add(centerPanel, "push, grow");

    JPanel buttonBar = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));

    if (buttons != null)
    {
      for (JButton button : buttons)
        buttonBar.add(button, "tag left");
    }

    JButton cancelButton = new JButton("Cancel");
    cancelButton.setRequestFocusEnabled(true);
    buttonBar.add(cancelButton, "tag cancel,split");

    JButton okButton = new JButton("OK");
    okButton.setRequestFocusEnabled(true);
    buttonBar.add(okButton, "tag ok");
    mainPanel.add(buttonBar);

    JDialog dialog = createDialog(title, mainPanel, disposeOnEscape, null);
    // Enter triggers OK through the default button, while Escape is bound below to dispose the
    // dialog.
    dialog.getRootPane().setDefaultButton(okButton);

    cancelButton.addActionListener(new DialogCloseAction(dialog));
    okButton.addActionListener(new DialogOkListener(okListener, dialog));
    bindEscape(dialog);

    if (focus != null)
      focus.requestFocusInWindow();

    // The dialog is modal, so this call returns only after the dialog closes.
    dialog.setVisible(true);

    return dialog;
  }
  
  public static JDialog showDialogAt(Component contents, Component disposeOnEscape, Point location)
  {
    return showPositionedDialog(null, contents, disposeOnEscape, location);
  }

  public static JDialog showPositionedDialog(String title, Component contents, Component disposeOnEscape, Point location)
  {
    JDialog dialog = createDialog(title, contents, disposeOnEscape, location);
    // Escape and Enter both dispose this dialog, which has no buttons.
    bindEscapeAndEnter(dialog);
    dialog.setVisible(true);

    return dialog;
  }

  static JDialog createDialog(String title, Component contents, Component disposeOnEscape, Point location)
  {
    Frame parent = null;
    // Without a reference component the main frame is the parent; an ancestor that is not a Frame,
    // such as a dialog, leaves the parent null.
    Window parentWindow = disposeOnEscape != null ? SwingUtilities.getWindowAncestor(disposeOnEscape) : CharlesFrame.getInstance();
    if (parentWindow != null && parentWindow instanceof Frame)
      parent = (Frame) parentWindow;

    JDialog dialog = new JDialog(parent, title, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(contents, BorderLayout.CENTER);
    dialog.pack();

    Point resolvedLocation = location;

    // With no explicit location, the centre of the reference component is used. For example, a
    // 400x300 component gives (200,150) in its own coordinates.
    if (resolvedLocation == null && disposeOnEscape != null)
      resolvedLocation = new Point(disposeOnEscape.getWidth() / 2, disposeOnEscape.getHeight() / 2);

    if (resolvedLocation != null)
    {
      Point screenPoint = new Point(resolvedLocation);
      // A location is taken as relative to the reference component when there is one; otherwise it
      // is already in screen coordinates.
      if (disposeOnEscape != null)
        SwingUtilities.convertPointToScreen(screenPoint, disposeOnEscape);

      // Shifts the point so it becomes the dialog's top-left corner when centred. For example, a
      // 200x100 dialog moves it by (-100,-50).
      screenPoint.translate(-dialog.getWidth() / 2, -dialog.getHeight() / 2);
      Rectangle bounds = CharlesFrame.getScreenBounds();

      // With screen bounds (0,0,1920,1080), these 50-pixel margins give an allowed area of
      // (50,50,1820,980) for the top-left corner.
      int dx = 50;
      int dy = 50;
      int offsetHeight = 50;
      int offsetWidth = 50;

      // Walk up the parents, centring on each, until the dialog lands inside the screen bounds
      Component component = disposeOnEscape != null ? disposeOnEscape.getParent() : null;
      while (!insetBounds(bounds, dx, dy, offsetHeight, offsetWidth).contains(screenPoint) && component != null)
      {
        // Each step recentres on the ancestor itself, not on the original point.
        screenPoint = new Point(component.getWidth() / 2, component.getHeight() / 2);
        SwingUtilities.convertPointToScreen(screenPoint, component);
        screenPoint.translate(-dialog.getWidth() / 2, -dialog.getHeight() / 2);
        component = component.getParent();
      }

      // If no ancestor yields a point inside the area, no location is set.
      if (!insetBounds(bounds, dx, dy, offsetHeight, offsetWidth).contains(screenPoint))
        screenPoint = null;

      if (screenPoint != null)
        dialog.setLocation(screenPoint);
    }

    disposeOnClose(dialog);

    return dialog;
  }

  /**
   * Shrinks the bounds by dx and offsetWidth across, and by dy and offsetHeight down.
   */
  private static Rectangle insetBounds(Rectangle bounds, int dx, int dy, int offsetHeight, int offsetWidth)
  {
    return new Rectangle(bounds.x + dx, bounds.y + dy, bounds.width - dx - offsetWidth, bounds.height - dy - offsetHeight);
  }

  public static void disposeOnClose(JDialog dialog)
  {
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    lockMinimumSize(dialog);
  }

  public static void lockMinimumSize(JDialog dialog)
  {
    // Uses the current size, so it must be called after pack to lock the packed size.
    dialog.setMinimumSize(dialog.getSize());
  }

  /**
   * Keys are bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work while
   * any child has focus; all the keys share one dispose action.
   */
  private static void bindDisposeKeys(KeyStroke[] keys, final JDialog dialog)
  {
    for (KeyStroke keyStroke : keys)
    {
      dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "dispose");
    }

    dialog.getRootPane().getActionMap().put("dispose", new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        dialog.dispose();
      }
    });
  }

  public static void bindEscape(JDialog dialog)
  {
    bindDisposeKeys(new KeyStroke[] { KeyStroke.getKeyStroke("ESCAPE") }, dialog);
  }

  private static void bindEscapeAndEnter(JDialog dialog)
  {
    bindDisposeKeys(new KeyStroke[] { KeyStroke.getKeyStroke("ESCAPE"), KeyStroke.getKeyStroke("ENTER") }, dialog);
  }

  /**
   * Takes one snapshot per row, holding the values as they are at the time of the call.
   */
  private static List<TableRowDialogs> rowsFromModel(TableModel model)
  {
    List<TableRowDialogs> list = new ArrayList<>();
    int rows = model.getRowCount();
    for (int i = 0; i < rows; i++)
      list.add(new TableRowDialogs(i, model));

    return list;
  }

  private TableRowDialogs(int r, TableModel model)
  {
    int cols = model.getColumnCount();
    values = new Object[cols];
    for (int i = 0; i < cols; i++)
      values[i] = model.getValueAt(r, i);
  }

  @Override
  public int hashCode()
  {
    // hashValues follows the same scheme as Arrays.hashCode, so rows equal under Arrays.equals
    // hash alike.
    int result = 1;

    result = 31 * result + (values == null ? 0 : hashValues(values));

    return result;
  }

  private static int hashValues(Object[] array)
  {
    if (array == null)
      return 0;
    int result = 1;
    for (Object element : array)
      result = 31 * result + (element == null ? 0 : element.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so a subclass instance never equals this class.
    if (getClass() != obj.getClass())
      return false;
    TableRowDialogs other = (TableRowDialogs) obj;
    if (!Arrays.equals(values, other.values))
      return false;
    return true;
  }
}
