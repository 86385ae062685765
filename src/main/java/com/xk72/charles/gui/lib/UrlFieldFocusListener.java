/*
 * When the host field loses focus, tries to parse its text as a URL and, on success, splits it
 * into the editor's protocol, host, port, path and query fields. Text that fails to parse is left
 * as typed.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.UrlUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlFieldFocusListener implements FocusListener {
    private HostEditor urlEditor;
    private boolean fillProtocol;
    private boolean fillPath;

    UrlFieldFocusListener(HostEditor editor, boolean fillProtocol, boolean fillPath) {
        this.urlEditor = editor;
        this.fillProtocol = fillProtocol;
        this.fillPath = fillPath;
    }

    @Override
    public final void focusLost(FocusEvent focusEvent) {
        String text = this.urlEditor.hostField.getText();
        try {
            URL url = UrlUtil.parseURL(text);
            if (this.fillProtocol) {
                this.urlEditor.protocolBox.setSelectedItem(url.getProtocol());
            }
            this.urlEditor.hostField.setText(url.getHost());
            // A URL with no explicit port reports -1, which clears the port field; for example a
            // URL ending ":8080/x?q=1" gives port 8080, path /x and query q=1.
            this.urlEditor.portField.setText(url.getPort() != -1 ? url.getPort() + "" : null);
            if (this.fillPath) {
                this.urlEditor.pathField.setText(url.getPath());
                this.urlEditor.queryField.setText(url.getQuery());
            }
        }
        catch (MalformedURLException malformedURLException) {
            // leave the fields unchanged
        }
    }

    @Override
    public final void focusGained(FocusEvent focusEvent) {
    }
}
