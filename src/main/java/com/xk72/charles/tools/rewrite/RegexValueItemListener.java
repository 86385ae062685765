package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes the value regex help when the value regex box is checked or unchecked.
 */
final class RegexValueItemListener implements ItemListener {
    private final RewriteRulePanel panel;

    RegexValueItemListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        panel.updateValueRegexHelp();
    }
}
