package com.xk72.charles.gui.navigator;

/**
 * The model a Navigator shows its items from; TreeNavigatorModel and TableNavigatorModel say how.
 */
public interface ItemSource<T>
{
}
