/*
 * Builds the main window's Help menu: registration items, Java version details, a table of local
 * IP addresses, an SSL Proxying submenu for installing, exporting and resetting the root
 * certificate, and update and website items. Each item is an action that shows a dialog or hands a
 * file or URL to the desktop when triggered. Which registration items appear is decided once, in
 * the constructor. Unregistering clears the stored name and key and then asks the frame to rebuild
 * the whole menu. getListenAddress supplies the proxy address quoted in the mobile-device
 * certificate instructions.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.Registration;
import com.proxy.charles.UpdateChecker;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.HelpJDialog;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.network.InterfaceAddressComparator;
import com.xk72.charles.ssl.IosSimulatorCertInstaller;
import com.proxy.ssl.SSLContextFactory;
import com.xk72.util.Desktop2;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HelpMenu extends JMenu {
    /**
     * Only the Java VM certificate action uses this, to log a missing or non-executable script.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.gui.menus.HelpMenu");

    /**
     * Returns the preferred local address with the proxy port, or just the port if no address is found.
     */
    static String getListenAddress() {
        try {
            TableUtils nic = TableUtils.getPrimaryAddress();
            if (nic != null)
                return nic.getAddress().getHostAddress() +":"+CharlesContext.getInstance().getProxyManager().httpPort();
        } catch (java.net.SocketException e) { }

        return "port "+CharlesContext.getInstance().getProxyManager().httpPort();
    }

    /**
     * Items are added in a fixed order, and the registered/unregistered branch is taken from
     * Registration.isRegistered() at construction only.
     */
    public HelpMenu(String title, final CharlesFrame frame) {
        super(title);
        if (Registration.isRegistered()) {
            // The registered name is baked into the label when the menu is built, so a later name
            // change shows only after the menu is recreated.
            add(new AbstractAction("Registered to " + Registration.getRegisteredName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ExtendedJOptionPane.showAlert(frame, "Thank you for registering Charles. We really appreciate it.\n\n" +
                            "Please visit https://www.vendor.example/ for more information\n" +
                            "on Charles or if you need to purchase additional licenses.", "Register Charles", JOptionPane.INFORMATION_MESSAGE);
                }
            });
            add(new AbstractAction("Unregister Charles\u2026") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int result = ExtendedJOptionPane.chooseOption(frame, "Are you sure you want to remove your registation information\n" +
                            "from this installation of Charles?", "Unregister Charles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only an explicit OK unregisters; Cancel or closing the dialog leaves the
                    // registration untouched.
                    if (result == JOptionPane.OK_OPTION) {
                        CharlesContext context = CharlesContext.getInstance();
                        // The stored name and key are cleared before Registration.unregister(), so
                        // the persisted configuration and the runtime state both end up without a
                        // registration.
                        context.getConfiguration().getRegistrationConfiguration().setName(null);
                        context.getConfiguration().getRegistrationConfiguration().setKey(null);
                        Registration.unregister();
                        // The menu cannot switch its own registration items, so the frame replaces
                        // it with a freshly built one that takes the unregistered branch.
                        frame.recreateHelpMenu();
                    }
                }
            });
        } else {
            add(new HelpMenuClosure4(this, "Register Charles\u2026", frame));
            // purchaseLicenseAction is a static field, initialised when the class loads and so
            // before any constructor runs; every menu instance adds the same Action object.
            add(purchaseLicenseAction);
        }
        addSeparator();

        add(new AbstractAction("About Java") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Two lines come from system properties: the runtime vendor and version, then the
                // VM vendor, name and version.
                ExtendedJOptionPane.showAlert(frame, System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                        System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"), "Java Version", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        add(new CharlesShowDialogAction("Local IP Address") {
            @Override
            public Window createDialog(ActionEvent e) {
                final List<TableUtils> list;
                try {
                    // If the interfaces cannot be listed, no dialog is built and null is returned.
                    list = TableUtils.listAddresses();
                } catch (SocketException e1) {
                    return null;
                }
                // The list is sorted in place before the model sees it, and the model reads rows
                // by index, so table order is the comparator's order.
                Collections.sort(list, new InterfaceAddressComparator());
                // A read-only model over the sorted list: two string columns and one row per
                // address.
                JTable table = new JTable(new AbstractTableModel() {
                    @Override
                    public int getColumnCount() {
                        return 2;
                    }

                    @Override
                    public int getRowCount() {
                        return list.size();
                    }

                    @Override
                    public String getColumnName(int columnIndex) {
                        switch (columnIndex) {
                            case 0:
                                return "Network Interface";
                            case 1:
                                return "IP Address";
                            // Any column index other than 0 or 1 yields no name.
                            default:
                                return null;
                        }
                    }

                    @Override
                    public Class<?> getColumnClass(int columnIndex) {
                        return String.class;
                    }

                    @Override
                    public Object getValueAt(int rowIndex, int columnIndex) {
                        TableUtils i = list.get(rowIndex);
                        switch (columnIndex) {
                            case 0:
                                return i.getNetworkInterface().getDisplayName();
                            case 1:
                                return i.getAddress().getHostAddress();
                            // Out-of-range columns yield null rather than throwing.
                            default:
                                return null;
                        }
                    }
                });
                TableUtils.growColumns(table, new int[]{0, 1}, 10);
                TableUtils.setupTable(table);
                table.setColumnSelectionAllowed(true);
                JPanel p = new JPanel();
                p.setLayout(FormUtils.createLayout());
                // The explanatory text is wrapped to the table's preferred width.
                p.add(FormUtils.createWrappedTextArea("The available local network interfaces and their IP addresses are listed below.  Excluded from this list are any loopback or link local addresses.", table.getPreferredSize().width));
                JScrollPane sp = new JScrollPane(table);
                // The scroll pane keeps its preferred width, but its height is fixed at 200
                // pixels, so long address lists scroll instead of growing the dialog.
                Dimension d = sp.getPreferredSize();
                d.height = 200;
                sp.setPreferredSize(d);
                p.add(sp, "push");
                return new InformationJDialog("Local IP Addresses", true, p);
            }
        });

        addSeparator();
        {
            // The submenu is built inside its own block, so the local ssl variable is scoped to
            // it.
            JMenu ssl = new JMenu("SSL Proxying");
            UIUtils.styleMenu(ssl);
            add(ssl);
            ssl.add(new AbstractAction("Charles Root Certificate Help") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    HelpJDialog dialog = new HelpJDialog(CharlesFrame.getMainFrame(), "Charles Root Certificate Help");
                    // The help body is read from the resource bundle under the key "ssl.help".
                    dialog.setBody(CharlesContext.getInstance().getBundle().getString("ssl.help"));
                    dialog.setVisible(true);
                }
            });
            ssl.addSeparator();
            ssl.add(new AbstractAction("Install Charles Root Certificate") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    File file = CharlesContext.getInstance().getSSLManager().getCertificateFile();
                    // The certificate file is handed to the desktop's default handler only if it
                    // exists; otherwise the user gets an error through the context.
                    if (file.exists()) {
                        Desktop2.open(file);
                    } else {
                        CharlesContext.getInstance().error("Couldn't find certificate file.");
                    }
                }
            });
            // The iOS Simulator and Java VM installers are added only when MacOSManager reports it
            // is available.
            if (MacOSManager.isAvailable()) {
                ssl.add(new AbstractAction("Install Charles Root Certificate in iOS Simulators") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        IosSimulatorCertInstaller.installCertificate();
                    }
                });
                ssl.add(new AbstractAction("Install Charles Root Certificate in Java VMs") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The script path is built from the charles.home system property plus a
                        // fixed relative path.
                        File script = new File(System.getProperty("charles.home") + "/Resources/add-to-java-cacerts.command");
                        // A missing or non-executable script is only logged, and no dialog is
                        // shown to the user.
                        if (!script.exists() || !script.canExecute()) {
                            logger.warning("Script not found or not executable: " + script.getAbsolutePath());
                            return;
                        }
                        Desktop2.open(script);
                    }
                });
            }
            ssl.add(new AbstractAction("Install Charles Root Certificate on a Mobile Device or Remote Browser") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The instructions embed getListenAddress(), so they show either address:port
                    // or just the port.
                    CharlesContext.getInstance().info("Configure your device to use Charles as its HTTP proxy on " + getListenAddress() +
                            ", then browse to certs.example/ssl to download and install the certificate.\n\n" +
                            "Note that on iOS 10 and later you must then go into Settings > General > About > Certificate Trust Settings and enable the Charles certificate to be trusted.");
                }
            });
            ssl.add(new SaveSSLCACertificateAction());
            ssl.addSeparator();
            ssl.add(new ExportSSLCACertificateAction());
            ssl.add(new AbstractAction("View Generated SSL Certificates Keystore Password") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The password is shown as the initial value of an input field, where it can
                    // be selected; whatever the dialog returns is ignored.
                    JOptionPane.showInputDialog(frame, "The password used on the keystore files Charles creates when it generates SSL certificates is:", SSLContextFactory.getKeystorePassword());
                }
            });
            ssl.addSeparator();
            ssl.add(new AbstractAction("Reset Charles Root Certificate\u2026") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The button array is "Reset", "Cancel", so index 0 is Reset; any other
                    // result, including a closed dialog, leaves the certificate as it is.
                    int res = CharlesContext.getInstance().options("Reset Charles Root Certificate", "Are you sure you want to reset the Charles Root Certificate for this installation of Charles?\nEach installation of Charles generates its own unique Charles Root Certificate. If you reset, you will need to install and trust this Charles installation’s new Charles Root Certificate on macOS and your devices.", "Reset Charles Root Certificate",
                            JOptionPane.YES_NO_OPTION, new String[]{"Reset", "Cancel"}, "Cancel");
                    // Only the Reset button goes on to reset.
                    if (res != 0) return;
                    CharlesContext.getInstance().getSSLManager().resetRootCertificate();
                }
            });
        }
        addSeparator();

        add(new AbstractAction("Check for Updates") {
            @Override
            public void actionPerformed(ActionEvent e) {
                UpdateChecker.checkForUpdates(true);
            }
        });

        add(new AbstractAction("Visit Website") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Desktop2.browse("https://www.vendor.example/");
            }
        });

        // The About item is added here only when MacOSManager reports it is unavailable.
        if (!(MacOSManager.isAvailable()))
            add(frame.aboutCharlesAction);
    }

    /**
     * Being static, one Action instance is shared by every HelpMenu built, so its enabled state
     * and label are shared too.
     */
    public static Action purchaseLicenseAction = new AbstractAction("Purchase License\u2026") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Desktop2.browse("https://www.vendor.example/buy/");
        }
    };
}
