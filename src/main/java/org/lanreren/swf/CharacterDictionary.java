/*
 * Stores characters by Integer id in one map, giving any character added without an id the lowest
 * free positive id and rejecting a second character under an id already in use.
 */
package org.lanreren.swf;

import java.util.HashMap;

public final class CharacterDictionary {
    /**
     * Keys are the ids the characters had when added; values are never null because addCharacter
     * calls a method on its argument before storing it.
     */
    private final HashMap<Integer, Identifiable> characters;

    public CharacterDictionary() {
        super();
        characters = new HashMap<Integer, Identifiable>();
    }

    /**
     * addCharacter
     * 
     * @param identifiable Identifiable
     */
    private void addCharacter(final Identifiable identifiable) {
        Integer integer;
        // A character with no id gets the lowest positive id not yet in the map and keeps it: with
        // ids 1, 2 and 4 present it is given 3.
        if ((integer = identifiable.getId()) == null) {
            Integer integer1;
            for (integer1 = 1; this.characters.get(integer1) != null; integer1++)
                ;
            integer = integer1;
            identifiable.setId(integer);
        }
        // An id already in the map throws before the put, so the earlier character stays; a
        // freshly assigned id never fails here.
        if (this.findCharacter(integer) != null)
            throw new IllegalStateException((new StringBuilder("Character with id ")).append(integer).append(" already exists.").toString());
        this.characters.put(integer, identifiable);
    }

    /**
     * findCharacter
     * 
     * @param integer Integer
     * @return Identifiable
     */
    private Identifiable findCharacter(final Integer integer) {
        return (this.characters.get(integer));
    }

    /**
     * getCharacter
     * 
     * @param i int
     * @return Identifiable
     */
    public final Identifiable getCharacter(final int i) {
        return (this.findCharacter(Integer.valueOf(i)));
    }

    /**
     * getCharacters
     * 
     * @return HashMap
     */
    private HashMap<Integer, Identifiable> getCharacters() {
        return (this.characters);
    }

    /**
     * removeCharacter
     * 
     * @param identifiable Identifiable
     */
    private void removeCharacter(final Identifiable identifiable) {
        // Removal goes by the character's current id, so if setId changed it after adding, the
        // entry under the old id stays.
        final CharacterDictionary characterdictionary = this;
        final HashMap<Integer, Identifiable> hashmap;
        (hashmap = characterdictionary.characters).remove(identifiable.getId());
    }

    /**
     * removeCharacterById
     * 
     * @param integer Integer
     */
    private void removeCharacterById(final Integer integer) {
        this.characters.remove(integer);
    }

    /**
     * nextFreeId
     * 
     * @return Integer
     */
    private Integer nextFreeId() {
        Integer integer;
        for (integer = 1; this.findCharacter(integer) != null; integer++)
            ;
        return (integer);
    }
}
