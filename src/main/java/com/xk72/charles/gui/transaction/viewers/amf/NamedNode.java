package com.xk72.charles.gui.transaction.viewers.amf;

/**
 * A tree node whose name can be changed in the tree table.
 */
public interface NamedNode {

    /**
     * Callers check this before setName, which may otherwise throw.
     */
    boolean isNameEditable();

    void setName(String name);
}
