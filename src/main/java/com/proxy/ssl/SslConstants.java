/*
 * Declares a package-private final class that has no members.
 */
package com.proxy.ssl;

final class SslConstants {

}
