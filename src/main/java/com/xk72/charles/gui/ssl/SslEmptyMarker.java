/*
 * An empty final class with no members and no behaviour.
 */
package com.xk72.charles.gui.ssl;

final class SslEmptyMarker {}
