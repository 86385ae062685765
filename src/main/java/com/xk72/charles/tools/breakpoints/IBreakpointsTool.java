package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.gui.CharlesGUITool;

/**
 * The breakpoints tool, as looked up by the menus, toolbar and tray icon, which give it its own
 * enable/disable items.
 */
public interface IBreakpointsTool extends CharlesGUITool {
}
