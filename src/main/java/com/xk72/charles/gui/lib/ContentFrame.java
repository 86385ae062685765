package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

/**
 * A document shown in the TabbedDesktopPane. It fires "title" when its title changes and "closed"
 * when it is closed; closing may be vetoed.
 */
public interface ContentFrame extends FrameHandle {

    Component getComponent();

    /**
     * A change is announced with a "title" property change.
     */
    String getTitle();

    /**
     * Throws PropertyVetoException when a listener vetoes the close.
     */
    void setClosed(boolean closed) throws PropertyVetoException;

    /**
     * The component to focus when the frame is selected, or null.
     */
    Component getInitialFocusComponent();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
