/*
 * Extends the AMF0 writer by intercepting writeObject: a value that isAmf3 accepts gets the switch
 * marker and then goes through writeAmf3Value, which recurses into nested values and stays in AMF3
 * from there on. Three reference tables, for instances, string values and traits, are created
 * together in resetObjectTable and let repeats be written as small indexes. Externalizable objects
 * write their own content by calling back writeByte and writeAmf3Value on this writer, so they
 * share its tables.
 */
package com.xk72.amf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes AMF messages that hold AMF3 values. Values AMF0 cannot carry (AMF3 objects with their
 * traits, externalizable objects, integers and byte arrays) are written after the AMF0 switch
 * marker in AMF3; everything else is written as AMF0.
 */
public class SSLManager extends AmfWriter {
    
    /**
     * One index sequence covers dates, XML, byte arrays, arrays and objects alike, numbered in the
     * order each is first written.
     */
    private Map<Object, Integer> amf3ObjectTable;
    /**
     * Keyed by value, so equal strings from different instances share one index.
     */
    private Map<String, Integer> amf3StringTable;
    private Map<ClassDefinition, Integer> amf3TraitsTable;
    
    @Override
    protected void resetObjectTable() {
        super.resetObjectTable();
        // Fresh tables restart every index at 0; the identity maps mean two equal but distinct
        // instances are each written in full.
        amf3ObjectTable = new IdentityHashMap<>();
        amf3StringTable = new HashMap<>();
        amf3TraitsTable = new IdentityHashMap<>();
    }
    
    @Override
    protected void writeObject(final Object value) throws IOException {
        // AMF0 has no marker for these values, so the switch marker hands the whole value, and
        // everything nested in it, to AMF3.
        if (isAmf3(value)) {
            out.writeByte(AMF0_AVMPLUS_SWITCH_MARKER);
            writeAmf3Value(value);
        } else {
            super.writeObject(value);
        }
    }
    
    /**
     * Short and Byte are not listed, so they stay AMF0, as does a typed object whose definition is
     * only a ClassDefinitionBase.
     */
    private static boolean isAmf3(final Object value) {
        return value instanceof Integer || value instanceof byte[] || value instanceof AMFExternalizedObject
                || (value instanceof AMFTypedObject && ((AMFTypedObject) value).getClassDefinition() instanceof ClassDefinition);
    }
    
    /**
     * Raw output for externalized objects, which write their flag bytes through here.
     */
    public void writeByte(final int value) throws IOException {
        out.writeByte(value);
    }
    
    public void writeBytes(final byte[] value) throws IOException {
        out.write(value);
    }
    
    /**
     * Writes one AMF3 value. The order of checks matters, as for AMF0: externalizable before other
     * objects, objects before associative arrays.
     */
    public void writeAmf3Value(final Object value) throws IOException {
        if (value == null) {
            out.writeByte(AMF3_NULL_MARKER);
            
        } else if (value instanceof AmfUndefined) {
            out.writeByte(AMF3_UNDEFINED_MARKER);
            
        } else if (value instanceof Boolean) {
            out.writeByte(((Boolean) value).booleanValue() ? AMF3_TRUE_MARKER : AMF3_FALSE_MARKER);
            
        } else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
                && ((Number) value).intValue() >= MIN_INT29 && ((Number) value).intValue() <= MAX_INT29) {
            // Only whole numbers that fit the 29-bit range get the compact form; a Long, or an
            // Integer outside the range, falls to the double branch below.
            out.writeByte(AMF3_INTEGER_MARKER);
            writeU29(((Number) value).intValue());
            
        } else if (value instanceof Number) {
            out.writeByte(AMF3_DOUBLE_MARKER);
            writeNumber((Number) value);
            
        } else if (value instanceof StringValue) {
            out.writeByte(AMF3_STRING_MARKER);
            writeAmf3String(((StringValue) value).getValue());
            
        } else if (value instanceof String) {
            out.writeByte(AMF3_STRING_MARKER);
            writeAmf3String((String) value);
            
        } else if (value instanceof AmfDate) {
            out.writeByte(AMF3_DATE_MARKER);
            if (!writeAmf3Reference(value)) {
                // U29 1 marks an inline date with no other header bits; the time follows as
                // milliseconds in a double.
                writeU29(1);
                out.writeDouble(((AmfDate) value).getDate().getTime());
            }
            
        } else if (value instanceof XmlDocument) {
            out.writeByte(AMF3_XML_DOCUMENT_MARKER);
            if (!writeAmf3Reference(value)) {
                writeAmf3Bytes(((XmlDocument) value).getXml().getBytes(StandardCharsets.UTF_8));
            }
            
        } else if (value instanceof byte[]) {
            out.writeByte(AMF3_BYTE_ARRAY_MARKER);
            if (!writeAmf3Reference(value)) {
                writeAmf3Bytes((byte[]) value);
            }
            
        } else if (value instanceof AMFArray) {
            out.writeByte(AMF3_ARRAY_MARKER);
            if (!writeAmf3Reference(value)) {
                final AMFArray array = (AMFArray) value;
                // The low bit 1 means inline, with the count above it: three values give 7; the
                // empty string then says there is no named part.
                writeU29((array.size() << 1) | 1);
                writeAmf3String("");
                for (int i = 0; i < array.size(); ++i) {
                    writeAmf3Value(array.get(i));
                }
            }
            
        } else if (value instanceof AMFObject) {
            // AMFTypedObject and AMFExternalizedObject are AMFObjects, and AMFObject is an
            // AMFMixedArray, so this branch must stay above the associative one.
            out.writeByte(AMF3_OBJECT_MARKER);
            if (!writeAmf3Reference(value)) {
                writeAmf3Object((AMFObject) value);
            }
            
        } else if (value instanceof AMFMixedArray) {
            out.writeByte(AMF3_ARRAY_MARKER);
            if (!writeAmf3Reference(value)) {
                writeAmf3MixedArray((AMFMixedArray) value);
            }
            
        } else {
            throw new AMFException("AMF3 contained unrecognised type: " + value.getClass().getName());
        }
    }
    
    private void writeU29(final int value) throws IOException {
        // Masking turns a negative value into its 29-bit two's complement: -1 becomes 0x1FFFFFFF
        // and is written as four 0xFF bytes.
        final int v = value & 0x1FFFFFFF;
        if (v < 0x80) {
            out.writeByte(v);
        } else if (v < 0x4000) {
            // Each leading byte carries seven bits, with its top bit set to say more follow: 300
            // is written as 0x82 0x2C.
            out.writeByte(((v >> 7) & 0x7F) | 0x80);
            out.writeByte(v & 0x7F);
        } else if (v < 0x200000) {
            out.writeByte(((v >> 14) & 0x7F) | 0x80);
            out.writeByte(((v >> 7) & 0x7F) | 0x80);
            out.writeByte(v & 0x7F);
        } else {
            // The four-byte form keeps all eight bits of the last byte, hence the shifts of 22, 15
            // and 8.
            out.writeByte(((v >> 22) & 0x7F) | 0x80);
            out.writeByte(((v >> 15) & 0x7F) | 0x80);
            out.writeByte(((v >> 8) & 0x7F) | 0x80);
            out.writeByte(v & 0xFF);
        }
    }
    
    private void writeAmf3Bytes(final byte[] bytes) throws IOException {
        // A byte count shifted left with the low bit set marks inline data: five bytes give 11.
        writeU29((bytes.length << 1) | 1);
        out.write(bytes);
    }
    
    /**
     * Strings are referenced by value; the empty string is never referenced.
     */
    private void writeAmf3String(final String value) throws IOException {
        // The empty string is never entered in the table, so it is always written inline as U29 1
        // and never uses up an index.
        if (!value.isEmpty()) {
            final Integer index = amf3StringTable.get(value);
            if (index != null) {
                // A reference is the index shifted left with the low bit clear: a string first
                // stored at index 2 is written again as U29 4.
                writeU29(index.intValue() << 1);
                return;
            }
            // The index is the table size before insertion, so entries number 0, 1, 2 in
            // first-write order.
            amf3StringTable.put(value, Integer.valueOf(amf3StringTable.size()));
        }
        writeAmf3Bytes(value.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Objects are referenced only when the same instance is written again, as the reader gives
     * one instance for each reference.
     */
    private boolean writeAmf3Reference(final Object value) throws IOException {
        final Integer index = amf3ObjectTable.get(value);
        if (index != null) {
            writeU29(index.intValue() << 1);
            return true;
        }
        // The index is taken before the caller writes the content, so a nested reference back to
        // this instance resolves to it.
        amf3ObjectTable.put(value, Integer.valueOf(amf3ObjectTable.size()));
        return false;
    }
    
    /**
     * Keys "0", "1", ... from the start form the dense part; the others are written by name.
     */
    private void writeAmf3MixedArray(final AMFMixedArray array) throws IOException {
        // Counts the keys "0", "1", ... present without a gap: keys "0", "1", "x", "3" give 2, and
        // "x" and "3" then go out by name in insertion order.
        int denseCount = 0;
        while (array.containsKey(String.valueOf(denseCount))) {
            ++denseCount;
        }
        writeU29((denseCount << 1) | 1);
        for (final String key : array.getKeysInOrder()) {
            if (!isDenseKey(key, denseCount)) {
                writeAmf3String(key);
                writeAmf3Value(array.get(key));
            }
        }
        // The empty name ends the named part; the dense values follow in index order.
        writeAmf3String("");
        for (int i = 0; i < denseCount; ++i) {
            writeAmf3Value(array.get(String.valueOf(i)));
        }
    }
    
    /**
     * Only exact decimal spellings below denseCount match, so a key such as "01" is written by
     * name.
     */
    private static boolean isDenseKey(final String key, final int denseCount) {
        for (int i = 0; i < denseCount; ++i) {
            if (key.equals(String.valueOf(i))) {
                return true;
            }
        }
        return false;
    }
    
    private void writeAmf3Object(final AMFObject object) throws IOException {
        final ClassDefinition traits;
        // Only AMF3 traits are reused as they are; for any other object a new definition is built
        // on each write.
        if (object instanceof AMFTypedObject && ((AMFTypedObject) object).getClassDefinition() instanceof ClassDefinition) {
            traits = (ClassDefinition) ((AMFTypedObject) object).getClassDefinition();
        } else {
            // an AMF0 object: a dynamic class with no sealed properties
            traits = new ClassDefinition(object instanceof AMFTypedObject ? ((AMFTypedObject) object).getClassDefinition().getClassName() : "", false, true);
        }
        // Traits always come first; an externalized object then writes its body itself, with no
        // sealed or dynamic members.
        writeTraits(traits);
        
        if (object instanceof AMFExternalizedObject) {
            ((AMFExternalizedObject) object).writeExternal(this);
            return;
        }
        
        final List<String> sealed = new ArrayList<>();
        for (int i = 0; i < traits.getPropertyCount(); ++i) {
            sealed.add(traits.getProperty(i));
            // Sealed values go out in the traits' property order without names; a key the object
            // lacks gives null and so the null marker.
            writeAmf3Value(object.get(traits.getProperty(i)));
        }
        if (traits.isDynamic()) {
            for (final String key : object.getKeysInOrder()) {
                // Dynamic keys skip the sealed names so no property is written twice, and the
                // empty name ends the list.
                if (!sealed.contains(key)) {
                    writeAmf3String(key);
                    writeAmf3Value(object.get(key));
                }
            }
            writeAmf3String("");
        }
    }
    
    private void writeTraits(final ClassDefinition traits) throws IOException {
        final Integer index = amf3TraitsTable.get(traits);
        if (index != null) {
            // A traits reference has the low two bits 01 with the index above them: index 3 gives
            // 13.
            writeU29((index.intValue() << 2) | 1);
            return;
        }
        // Registered before the names are written; indexes follow the order of first use.
        amf3TraitsTable.put(traits, Integer.valueOf(amf3TraitsTable.size()));
        
        // Inline traits set both low bits, externalizable as 4, dynamic as 8 and the sealed count
        // from bit 4 up: two sealed properties on a dynamic class give 43.
        writeU29((traits.getPropertyCount() << 4) | (traits.isDynamic() ? 8 : 0) | (traits.isExternalizable() ? 4 : 0) | 3);
        // Class and property names share the string table, so a name written before costs only a
        // reference.
        writeAmf3String(traits.getClassName());
        for (int i = 0; i < traits.getPropertyCount(); ++i) {
            writeAmf3String(traits.getProperty(i));
        }
    }
}
