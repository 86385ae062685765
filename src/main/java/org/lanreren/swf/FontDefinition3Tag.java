/*
 * Adds nothing to FontDefinitionTag; it is a separate type only so the factory can return it for
 * code 75.
 */
package org.lanreren.swf;

public final class FontDefinition3Tag extends FontDefinitionTag {
}
