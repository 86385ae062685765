/*
 * Opaque wrapper around a SystemEventListener; only code in this package can create one or read it
 * back.
 */
package com.xk72.charles.macos;

import java.awt.desktop.SystemEventListener;

public final class SystemListenerHolder {

    private final SystemEventListener listener;

    SystemListenerHolder(SystemEventListener listener) {
        this.listener = listener;
    }

    final SystemEventListener getListener() {
        return listener;
    }
}
