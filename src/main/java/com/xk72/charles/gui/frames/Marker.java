/*
 * Declares an empty public interface with no methods, usable as a type tag.
 */
package com.xk72.charles.gui.frames;

public interface Marker {
}
