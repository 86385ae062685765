/*
 * Holds one map entry's key and value, which MapFieldNode reads when it builds child nodes. Both
 * setters are private, so outside code can only read the pair.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public final class KeyValuePair<K, V> {

    private K key;
    private V value;

    public KeyValuePair(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public final K getKey() {
        return key;
    }

    private void setKey(K key) {
        this.key = key;
    }

    public final V getValue() {
        return value;
    }

    private void setValue(V value) {
        this.value = value;
    }
}
