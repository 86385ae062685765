package com.xk72.charles.tools.lib;

/**
 * A tool configuration with an on/off switch.
 */
public interface EnabledToolConfiguration {

    boolean isToolEnabled();

    void setToolEnabled(boolean toolEnabled);
}
