package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ViewAsTypeMenu extends JMenu {

    public static JMenuItem createRequestMenu(final TransactionProvider provider) {
        return new ViewAsTypeMenu(provider, 1, "View Request As");
    }

    public static JMenuItem createResponseMenu(final TransactionProvider provider) {
        return new ViewAsTypeMenu(provider, 2, "View Response As");
    }

    private ViewAsTypeMenu(final TransactionProvider provider, final int flags, final String title) {
        super(title);
        // Items are stored by enum ordinal so the menu listener can reach each one by its type.
        final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[ViewerContentType.values().length];

        for (final ViewerContentType type : ViewerContentType.values()) {

            final JCheckBoxMenuItem item = new JCheckBoxMenuItem();
            // PROTOBUF uses ViewAsTypeAction; every other type uses SimpleViewAsTypeAction.
            if (type == ViewerContentType.PROTOBUF) {
                item.setAction(new ViewAsTypeAction(provider, flags, type));
            } else {
                item.setAction(new SimpleViewAsTypeAction(provider, flags, type));
            }

            items[type.ordinal()] = item;
            add(item);
        }

        addMenuListener(new MenuListener() {

            // Runs as the menu opens, so the checks reflect the transaction current at that moment
            // rather than when the menu was built.
            public void menuSelected(MenuEvent e) {
                for (final ViewerContentType type : ViewerContentType.values()) {
                    items[type.ordinal()].setSelected(isTypeSelected(provider, flags, type));
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private static boolean isTypeSelected(final TransactionProvider provider, final int flags, final ViewerContentType type) {
        final Transaction transaction;
        if ((transaction = provider.getTransaction()) == null) {
            return false;
        }

        final ViewerContentTypeConfig viewerContentType;
        // Only bit 1 is tested: flags 1 reads the request property, while flags 2 gives 2 & 1 = 0
        // and reads the response property.
        if ((flags & 1) != 0) {
            viewerContentType = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        } else {
            viewerContentType = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
        }

        // A transaction with no stored config, or no transaction at all, leaves every item
        // unchecked.
        if (viewerContentType != null) {
            if (viewerContentType.getType() == type) {
                return true;
            }
        }

        return false;
    }
}
