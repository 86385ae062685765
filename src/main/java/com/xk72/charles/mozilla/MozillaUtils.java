/*
 * Declares an empty package-private final class with no members.
 */
package com.xk72.charles.mozilla;

final class MozillaUtils {
}
