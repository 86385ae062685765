/*
 * Contract for platform integration: turning system proxy settings on and off, reporting state and
 * changes to property listeners, setting up windows and window actions, and building a
 * SystemListenerHolder for visibility callbacks that setSystemListener later installs.
 */
package com.xk72.charles.macos;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

public interface MacOSIntegration {

    boolean isActive();

    void enableProxies(int port, int proxyPort, List<String> disabledHosts);

    void disable();

    boolean isEnabled();

    void addChangeListener(PropertyChangeListener listener);

    void addNamedPropertyListener(String propertyName, PropertyChangeListener listener);

    void configureWindow(Window window, StartupConfiguration startupConfiguration);

    Action createWindowAction(Window window);

    SystemListenerHolder createSystemListener(AppVisibilityCallbacks callbacks);

    void setSystemListener(SystemListenerHolder listenerHolder);
}
