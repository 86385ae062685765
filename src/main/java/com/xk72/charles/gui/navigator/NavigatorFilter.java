/*
 * Tests an item's display string against a filter mask of type T.
 */
package com.xk72.charles.gui.navigator;

public interface NavigatorFilter<T>
{
    boolean accept(T mask, String value);
}
