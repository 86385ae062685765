package com.xk72.charles.lib;

/**
 * A settings item, such as a mapping or a breakpoint, that can be switched off without removing it.
 */
public interface EnableableItem {

    /**
     * False while the item is switched off but still kept.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
