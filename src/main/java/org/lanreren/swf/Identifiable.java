/*
 * Gives read and write access to a nullable Integer id used as a dictionary key.
 */
package org.lanreren.swf;

public interface Identifiable {
    public abstract Integer getId();

    public abstract void setId(final Integer integer);
}
