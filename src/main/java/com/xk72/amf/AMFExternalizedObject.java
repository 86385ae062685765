package com.xk72.amf;

import com.xk72.amf.io.AmfReader;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * An AMF3 object of an externalizable class, which reads and writes its own content. The values it
 * reads are kept as named properties so they show, and are edited, like those of any object.
 */
public abstract class AMFExternalizedObject extends AMFTypedObject {
    
    protected AMFExternalizedObject(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    public abstract void readExternal(AmfReader in) throws IOException;
    
    /**
     * Writing through out keeps the values in the writer's reference tables.
     */
    public abstract void writeExternal(SSLManager out) throws IOException;
    
    /**
     * Reads a block of flag bytes, as Flex messages write them, and then the AMF3 value of each set
     * flag. Flag bit {@code i} of the block (seven to a byte; the top bit says another byte
     * follows) names its value {@code names[i]}; a value under a bit with no name is kept as
     * {@code block#i} so it is written back too.
     */
    protected final void readFlaggedValues(final AmfReader in, final String block, final String... names) throws IOException {
        int flags;
        int byteIndex = 0;
        // Sorted by bit position, so values are read in the order their flags appear.
        final Map<Integer, String> present = new TreeMap<>();
        do {
            // Example: 0x83 then 0x01 sets positions 0 and 1, and, since 0x83 has the top bit, the
            // next byte's bit 0 is position 7.
            flags = in.readUnsignedByte();
            for (int bit = 0; bit < 7; ++bit) {
                if ((flags & (1 << bit)) != 0) {
                    final int position = byteIndex * 7 + bit;
                    // An unnamed bit keeps its position in the name, so writeFlaggedValues can set
                    // the same bit again.
                    present.put(position, position < names.length ? names[position] : block + "#" + position);
                }
            }
            ++byteIndex;
        } while ((flags & 0x80) != 0);
        
        for (final String name : present.values()) {
            put(name, in.readAmf3Value());
        }
    }
    
    /**
     * Writes the block {@link #readFlaggedValues} reads, flagging every name this object holds.
     */
    protected final void writeFlaggedValues(final SSLManager out, final String block, final String... names) throws IOException {
        final TreeMap<Integer, String> present = new TreeMap<>();
        for (int position = 0; position < names.length; ++position) {
            if (containsKey(names[position])) {
                present.put(position, names[position]);
            }
        }
        final String prefix = block + "#";
        for (final String key : getKeysInOrder()) {
            if (key.startsWith(prefix)) {
                // A key with the prefix but no number after it throws NumberFormatException.
                present.put(Integer.valueOf(key.substring(prefix.length())), key);
            }
        }
        
        // Example: highest position 9 gives 9 / 7 + 1 = 2 bytes; with no values a single zero byte
        // is written.
        final int byteCount = present.isEmpty() ? 1 : present.lastKey() / 7 + 1;
        final int[] flags = new int[byteCount];
        for (final int position : present.keySet()) {
            flags[position / 7] |= 1 << (position % 7);
        }
        for (int i = 0; i < byteCount; ++i) {
            // Every byte but the last carries 0x80 to say another follows.
            out.writeByte(i < byteCount - 1 ? flags[i] | 0x80 : flags[i]);
        }
        
        // Values go in position order, the order readFlaggedValues reads them back.
        for (final String name : present.values()) {
            out.writeAmf3Value(get(name));
        }
    }
}
