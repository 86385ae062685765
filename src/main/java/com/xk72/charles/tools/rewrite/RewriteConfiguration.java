package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrite settings: the rewrite sets, and whether each match is written to the log.
 */
@XStreamAlias("rewrite")
public class RewriteConfiguration extends AbstractEnabledToolConfiguration {
    private boolean debugging;
    private List<RewriteSet> sets = new ArrayList<>();

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        boolean old = this.debugging;
        this.debugging = debugging;
        firePropertyChange("debugging", old, debugging);
    }

    public List<RewriteSet> getSets() {
        return sets;
    }

    public void setSets(List<RewriteSet> sets) {
        List<RewriteSet> old = this.sets;
        this.sets = sets;
        firePropertyChange("sets", old, sets);
    }

    /**
     * Sets read from a file get their host patterns and legacy rule settings brought up to date.
     */
    @Override
    protected Object readResolve() {
        super.readResolve();
        if (sets == null) {
            sets = new ArrayList<>();
        }
        for (RewriteSet set : sets) {
            set.init();
        }
        return this;
    }
}
