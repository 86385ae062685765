/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.xk72.charles.gui.settings;

final class EnumSwitchMaps {
}
