/*
 * Builds the menu for a single host node, using the host's own location as the menu location. It
 * adds the path actions, then the reorder, focus, ignore and clear items, then an SSL proxying
 * section for secure or tunnelled hosts, and finally the location selecting and using tools.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.model.Host;
import com.xk72.net.Location;
import com.proxy.http.HttpUtils;

import java.awt.event.MouseEvent;

public class HostPopupMenu extends AbstractModelNodePopupMenu {

    private final Host host;

    public HostPopupMenu(Host host, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(host, list, manager, findDialog);
        this.host = host;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        addPathActions(host);
        addFocusAndClear();
        // getTunnel is checked for null before unboxing, so a host with no tunnel flag counts as
        // not tunnelled; a plain http host gets no SSL section.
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
