/*
 * An empty package-private class with no members.
 */
package com.xk72.charles.gui.transaction.lib;

final class Marker {
}
