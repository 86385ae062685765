/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.xk72.charles.tools;

final class EmptyToolMarker {}
