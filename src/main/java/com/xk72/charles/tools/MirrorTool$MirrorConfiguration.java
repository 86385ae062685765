package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/**
 * Mirror settings: the directory responses are saved under, and which locations are mirrored.
 */
@XStreamAlias("mirror")
public class MirrorTool$MirrorConfiguration extends SelectedHostsToolConfiguration {
    /**
     * The directory is null until set. The enable flag and the location choice come from the
     * superclass.
     */
    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        String old = this.savePath;
        this.savePath = savePath;
        firePropertyChange("savePath", old, savePath);
    }
}
