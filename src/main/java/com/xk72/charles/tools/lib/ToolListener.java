package com.xk72.charles.tools.lib;

/**
 * Told when a tool is switched on or off.
 */
public interface ToolListener {

    /**
     * SettingsPanelTool calls these from onStarted and onStopped, on the caller's thread.
     */
    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
