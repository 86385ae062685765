/*
 * Empty final class with no members, visible only inside this package.
 */
package com.xk72.charles.tools;

final class ConstructorMarker {
}
