/*
 * Builds a modal dialog that asks for a registered name and a license key. MigLayout arranges it
 * as two label and field rows above a centred Cancel and Register pair. Cancel and the Escape key
 * close and dispose the dialog, while Enter triggers Register as the default button, which is
 * handled by RegisterActionListener. The main method shows the dialog with no parent for
 * standalone viewing.
 */
package com.xk72.charles.gui.frames;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class RegisterFrame extends JDialog {

    /**
     * Package-visible, so listeners in this package can read what was entered.
     */
    final JTextField tName;
    final JTextField tSerial;
    private final JButton bRegister;
    private final JButton bCancel;

    public RegisterFrame(Frame parent) {
        super(parent, true);

        setTitle("Register Charles");

        tName = new JTextField(20);
        tSerial = new JTextField(20);
        bRegister = new JButton("Register");
        bCancel = new JButton("Cancel");

        Container content = getContentPane();
        // "wrap" starts a new row once both declared columns are filled, giving a label column and
        // a field column that grows with the dialog.
        content.setLayout(new MigLayout("wrap,fill", "[label][fill,grow]"));
        content.add(new JLabel("Registered Name:"));
        content.add(tName);
        content.add(new JLabel("License Key:"));
        content.add(tSerial);
        // "split 2" and "span" put both buttons in one cell across the row, and the "cancel" and
        // "ok" tags let MigLayout order them by the platform's button order.
        content.add(bCancel, "tag cancel,split 2,span,center");
        content.add(bRegister, "tag ok");

        bCancel.addActionListener(new CancelActionListener(this));
        bRegister.addActionListener(new RegisterActionListener(this));

        // Sizes the dialog to its contents. With a parent, it is then placed 20 pixels right of
        // and below the parent's top-left corner.
        pack();

        if (parent != null) {
            Point parentLocation = new Point(parent.getLocation());
            parentLocation.translate(20, 20);
            setLocation(parentLocation);
        }

        getRootPane().setDefaultButton(bRegister);
        // Escape is bound for any focused descendant of the root pane, so it closes the dialog
        // even while a text field has focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"),
                                                               "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

    public static void main(String[] args) {
        RegisterFrame frame = new RegisterFrame(null);
        frame.setVisible(true);
    }
}
