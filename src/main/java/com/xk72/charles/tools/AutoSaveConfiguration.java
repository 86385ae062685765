/*
 * Holds the Auto Save settings as plain fields. Each setter reads the old value, stores the new
 * one and then fires a property change carrying both, so listeners on the configuration hear of
 * every edit.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Auto Save settings: the directory, the interval in minutes, whether saves fall on a multiple of
 * the interval, whether the tool switches on at startup, and the id of the export format.
 */
@XStreamAlias("autoSave")
public class AutoSaveConfiguration extends AbstractEnabledToolConfiguration {
    private String savePath;
    /**
     * Minutes between saves; nothing here checks the value, so zero or a negative number is stored
     * as given.
     */
    private int savePeriod;
    private boolean enableOnStartup;
    private boolean startOnMultiple;
    /**
     * Kept as the export format's id string rather than an exporter object, so it is saved with
     * the other plain settings.
     */
    private String exporter;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        // Read before the assignment so the change event can report both the old and the new path.
        String old = this.savePath;
        this.savePath = savePath;
        firePropertyChange("savePath", old, savePath);
    }

    public int getSavePeriod() {
        return savePeriod;
    }

    public void setSavePeriod(int savePeriod) {
        int old = this.savePeriod;
        this.savePeriod = savePeriod;
        firePropertyChange("savePeriod", old, savePeriod);
    }

    public boolean isEnableOnStartup() {
        return enableOnStartup;
    }

    public void setEnableOnStartup(boolean enableOnStartup) {
        boolean old = this.enableOnStartup;
        this.enableOnStartup = enableOnStartup;
        firePropertyChange("enableOnStartup", old, enableOnStartup);
    }

    public boolean isStartOnMultiple() {
        return startOnMultiple;
    }

    public void setStartOnMultiple(boolean startOnMultiple) {
        boolean old = this.startOnMultiple;
        this.startOnMultiple = startOnMultiple;
        firePropertyChange("startOnMultiple", old, startOnMultiple);
    }

    public String getExporter() {
        return exporter;
    }

    public void setExporter(String exporter) {
        String old = this.exporter;
        this.exporter = exporter;
        firePropertyChange("exporter", old, exporter);
    }
}
