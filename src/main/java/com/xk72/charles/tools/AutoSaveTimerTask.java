/*
 * Timer task that asks the auto-save tool to save on each scheduled run.
 */
package com.xk72.charles.tools;

import java.util.TimerTask;

final class AutoSaveTimerTask extends TimerTask {
    private AutoSaveTool tool;

    AutoSaveTimerTask(AutoSaveTool tool) {
        this.tool = tool;
    }

    @Override
    public final void run() {
        tool.autoSave();
    }
}
