/*
 * An empty class that is not final, with no members and no behaviour.
 */
package com.xk72.charles.gui.ssl;

class SslMarker {}
