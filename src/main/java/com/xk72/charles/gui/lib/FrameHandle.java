/*
 * Single hook that receives the previously active action provider when actions are switched.
 */
package com.xk72.charles.gui.lib;

public interface FrameHandle {
    void switchActions(ActionProvider oldActionProvider);
}
