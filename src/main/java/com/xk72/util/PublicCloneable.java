package com.xk72.util;

/**
 * A Cloneable whose clone() is public, so copies can be made without knowing the class.
 */
public interface PublicCloneable extends Cloneable {

    /**
     * Redeclared here to make clone() public and drop the checked CloneNotSupportedException.
     */
    Object clone();
}
