/*
 * Empty final class with no fields, methods or behavior.
 */
package com.xk72.charles.tools;

final class ToolsPlaceholder {
}
