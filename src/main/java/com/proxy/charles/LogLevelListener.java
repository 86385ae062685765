/*
 * Sets the level of the shared Main.LOG logger to each change event's new value, which must be a
 * java.util.logging.Level.
 */
package com.proxy.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

final class LogLevelListener implements PropertyChangeListener {
    LogLevelListener(Main main){
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt){
        Main.LOG.setLevel((Level) evt.getNewValue());
    }

    private Main mainRef;
}
