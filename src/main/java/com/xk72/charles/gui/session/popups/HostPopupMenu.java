package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Host;
import com.xk72.net.Location;
import com.proxy.http.HttpUtils;

import java.awt.event.MouseEvent;

/**
 * Context menu for a host node, with actions grouped between separators.
 */
public class HostPopupMenu extends AbstractModelNodePopupMenu {

    private final Host host;

    public HostPopupMenu(Host host, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(host, list, manager, findDialog);
        this.host = host;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        add(new CopyURLAction(host));
        add(new CopyURLsAction(host));
        add(new SaveTransactionsAction(host));
        add(new ExportAction(nodes));
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, host));
        }

        addSeparator();
        add(new RepeatAction(host));
        add(new AdvancedRepeatAction(host));
        add(new PathComposeAction(host));
        add(new ValidateAction(host));
        add(new PublishAction(host));

        addSeparator();
        // A second separator is added only when the reorder section added something.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();
        // SSL proxying controls appear only for HTTPS hosts or hosts reached through a tunnel; a
        // null tunnel flag counts as false.
        if (HttpUtils.isHttpsScheme(host.getProtocol()) || (host.getTunnel() != null && host.getTunnel())) {
            addSeparator();
            addSSLProxyingSelector();
        }

        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    @Override
    protected Location toLocation() {
        return host.toLocation();
    }
}
