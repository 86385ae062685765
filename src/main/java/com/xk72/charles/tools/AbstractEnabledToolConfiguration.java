package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * Base of the tool configurations that have an on/off switch. Tools start switched off.
 */
public abstract class AbstractEnabledToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {

    /**
     * False by default, so a new configuration leaves its tool switched off.
     */
    private boolean toolEnabled;

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        // The old value is read first so listeners receive both old and new.
        boolean old = this.toolEnabled;
        this.toolEnabled = toolEnabled;
        firePropertyChange("toolEnabled", old, toolEnabled);
    }
}
