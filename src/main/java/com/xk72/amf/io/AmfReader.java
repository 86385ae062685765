/*
 * Parses a byte buffer of AMF0 values by dispatching on each value's marker byte, and decodes AMF3
 * from the point where the AVM+ switch marker appears. Four reference lists grow as complex values
 * and strings are read: AMF0 objects, AMF3 objects, AMF3 strings and AMF3 traits. A reference in
 * the stream is an index into one of these lists. The lists persist across calls until
 * resetReferences, and readValue(byte[]) clears them itself. readValue(int) temporarily swaps in a
 * sub-buffer of the given length. Externalizable objects call back into the public read methods to
 * read their own bodies.
 */
package com.xk72.amf.io;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFObject;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AmfConstants;
import com.xk72.amf.AmfDate;
import com.xk72.amf.AmfUndefined;
import com.xk72.amf.ClassDefinition;
import com.xk72.amf.ClassDefinitionBase;
import com.xk72.amf.NotAMFException;
import com.xk72.amf.StringReference;
import com.xk72.amf.StringValue;
import com.xk72.amf.UnsupportedValue;
import com.xk72.amf.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads AMF0 values, and the AMF3 values an AMF0 stream switches to. It is the inverse of the
 * writers: reference tables are kept the same way and are cleared by {@link #resetReferences()}.
 */
public class AmfReader implements AmfConstants {
    
    /**
     * The buffer is kept beside the data stream so available() can report exactly how many bytes
     * are left, which the length checks rely on.
     */
    private ByteArrayInputStream bytes;
    private DataInputStream in;
    
    /**
     * Holds AMF0 objects, ECMA arrays, strict arrays and typed objects in the order they were
     * started; AMF0 references index into this list.
     */
    private List<Object> objectTable = new ArrayList<>();
    /**
     * Shared by AMF3 XML, dates, arrays, objects and byte arrays, so their references count
     * through one list.
     */
    private List<Object> amf3ObjectTable = new ArrayList<>();
    /**
     * Holds only non-empty AMF3 strings, in order of first appearance.
     */
    private List<StringValue> amf3StringTable = new ArrayList<>();
    /**
     * Holds each inline class definition, so later objects can name their traits by index.
     */
    private List<ClassDefinition> amf3TraitsTable = new ArrayList<>();
    
    /**
     * Leaves no buffer, so readValue(byte[]) must be called before any other read method.
     */
    public AmfReader() {
    }
    
    public AmfReader(final InputStream inputStream) throws IOException {
        // The whole stream is read into memory at once, so available() is exact.
        setData(inputStream.readAllBytes());
    }
    
    private void setData(final byte[] data) {
        bytes = new ByteArrayInputStream(data);
        in = new DataInputStream(bytes);
    }
    
    /**
     * Reads the AMF0 values in data, such as the name and value of an FLV script tag. A single
     * value is returned as it is; several come back as an array.
     */
    public Object readValue(final byte[] data) throws IOException {
        setData(data);
        // Each call starts with fresh tables, so indices from an earlier buffer cannot resolve
        // here.
        resetReferences();
        
        final AMFArray values = new AMFArray();
        try {
            // The do-while reads at least one value, so empty data fails with the end-of-data
            // exception.
            do {
                values.add(readValue());
            } while (available() > 0);
        } catch (EOFException e) {
            throw new NotAMFException("Unexpected end of AMF data", e);
        }
        // A script tag holding a name string and an object gives two values, which come back
        // together as an array.
        return values.size() == 1 ? values.get(0) : values;
    }
    
    /**
     * Clears the reference tables; the writers clear theirs at the same points (once before the
     * headers and before each body).
     */
    public void resetReferences() {
        objectTable = new ArrayList<>();
        amf3ObjectTable = new ArrayList<>();
        amf3StringTable = new ArrayList<>();
        amf3TraitsTable = new ArrayList<>();
    }
    
    private int available() {
        // During readValue(int) this counts only the bytes left in the framed sub-buffer.
        return bytes.available();
    }
    
    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }
    
    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }
    
    public int readInt() throws IOException {
        return in.readInt();
    }
    
    /**
     * Reads the rest of the current value's bytes.
     */
    public byte[] readRemainingBytes() throws IOException {
        // Inside a framed value this is only what remains of that value, not the rest of the
        // message.
        return readBytes(available());
    }
    
    private byte[] readBytes(final int length) throws IOException {
        // Checked before allocating, so a negative or oversized length fails at once; a length of
        // 10 with 4 bytes left throws.
        if (length < 0 || length > available()) {
            throw new NotAMFException("Invalid length " + length + " with " + available() + " bytes left");
        }
        final byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }
    
    /**
     * Reads a string with a 16-bit byte length in UTF-8.
     */
    public String readUTF() throws IOException {
        // The 16-bit prefix limits this form to 65535 bytes.
        return new String(readBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
    }
    
    /**
     * Reads a value that was written with a byte length before it. The value is read from just
     * those bytes, so nothing in it can run past its end; a length that is unknown (-1) or does not
     * fit leaves the value to end where it ends.
     */
    public Object readValue(final int length) throws IOException {
        // A length of 0 also falls back to unframed reading.
        if (length <= 0 || length > available()) {
            return readValue();
        }
        
        final ByteArrayInputStream mainBytes = bytes;
        final DataInputStream mainIn = in;
        // The full length is consumed from the main stream first, so it ends up just past the
        // value, however much of the frame the inner read uses.
        setData(readBytes(length));
        try {
            // The reference tables are not swapped, so references inside the frame resolve against
            // the whole message.
            return readValue();
        } finally {
            // The main streams are restored in finally, so they are back in place even when the
            // inner read throws.
            bytes = mainBytes;
            in = mainIn;
        }
    }
    
    /**
     * Reads one AMF0 value.
     */
    public Object readValue() throws IOException {
        final int marker = in.readUnsignedByte();
        switch (marker) {
            case AMF0_NUMBER_MARKER:
                return Double.valueOf(in.readDouble());
                
            case AMF0_BOOLEAN_MARKER:
                // Any non-zero byte reads as true.
                return Boolean.valueOf(in.readUnsignedByte() != 0);
                
            case AMF0_STRING_MARKER:
                return readUTF();
                
            case AMF0_LONG_STRING_MARKER:
                // The 32-bit signed length is passed to readBytes, which rejects a negative value.
                return new String(readBytes(in.readInt()), StandardCharsets.UTF_8);
                
            case AMF0_OBJECT_MARKER: {
                final AMFObject object = new AMFObject();
                // The object is registered before its properties are read, so a property that
                // refers back to it resolves.
                objectTable.add(object);
                readProperties(object);
                return object;
            }
            
            case AMF0_NULL_MARKER:
                return null;
                
            case AMF0_UNDEFINED_MARKER:
                return new AmfUndefined();
                
            case AMF0_REFERENCE_MARKER: {
                // The index counts entries in objectTable from 0, in the order their values were
                // started.
                final int index = in.readUnsignedShort();
                if (index >= objectTable.size()) {
                    throw new NotAMFException("Invalid object reference " + index);
                }
                return objectTable.get(index);
            }
            
            case AMF0_ECMA_ARRAY_MARKER: {
                // the element count is only a hint; the properties run to the end marker
                in.readInt();
                final AMFMixedArray array = new AMFMixedArray();
                objectTable.add(array);
                readProperties(array);
                return array;
            }
            
            case AMF0_STRICT_ARRAY_MARKER: {
                final int size = in.readInt();
                // Each element takes at least its one marker byte, so a count above the bytes left
                // cannot be valid.
                if (size < 0 || size > available()) {
                    throw new NotAMFException("Invalid array length " + size);
                }
                final AMFArray array = new AMFArray();
                objectTable.add(array);
                for (int i = 0; i < size; ++i) {
                    array.add(readValue());
                }
                return array;
            }
            
            case AMF0_DATE_MARKER: {
                // Milliseconds since the epoch as a double; the cast drops any fraction.
                final double time = in.readDouble();
                // the writer sends the offset in minutes with the sign reversed
                final int timezoneOffset = in.readShort() * -60000;
                // A stored offset of -120 becomes -120 * -60000 = 7,200,000 ms.
                return new AmfDate(new Date((long) time), timezoneOffset);
            }
            
            case AMF0_UNSUPPORTED_MARKER:
                return new UnsupportedValue();
                
            case AMF0_XML_DOCUMENT_MARKER:
                // Uses a 32-bit length and the modified UTF-8 decoder, unlike the long string
                // case.
                return new XmlDocument(decodeModifiedUtf8(readBytes(in.readInt())));
                
            case AMF0_TYPED_OBJECT_MARKER: {
                final String className = readUTF();
                // The class name comes before the properties, which then read like a plain
                // object's.
                final AMFTypedObject object = new AMFTypedObject(new ClassDefinitionBase(className));
                objectTable.add(object);
                readProperties(object);
                return object;
            }
            
            case AMF0_AVMPLUS_SWITCH_MARKER:
                // The rest of this value is AMF3 and uses the AMF3 tables.
                return readAmf3Value();
                
            default:
                throw new NotAMFException("Unknown AMF0 type marker " + marker);
        }
    }
    
    private void readProperties(final AMFMixedArray object) throws IOException {
        // Keys are read until an empty one, which must be followed by the end marker byte.
        for (String key = readUTF(); ; key = readUTF()) {
            // An empty key only ends the properties, so an empty property name cannot be read.
            if (key.isEmpty()) {
                final int marker = in.readUnsignedByte();
                if (marker == AMF0_OBJECT_END_MARKER) {
                    return;
                }
                throw new NotAMFException("Expected object end marker, found " + marker);
            }
            object.put(key, readValue());
        }
    }
    
    /**
     * Decodes the string form AmfOutputStream writes: UTF-8 in which a NUL and each half of a
     * surrogate pair are encoded on their own.
     */
    private static String decodeModifiedUtf8(final byte[] b) {
        // No sequence yields more chars than it has bytes, so b.length is enough capacity.
        final StringBuilder sb = new StringBuilder(b.length);
        int i = 0;
        while (i < b.length) {
            final int c = b[i] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
                i += 1;
            } else if ((c & 0xE0) == 0xC0 && i + 1 < b.length) {
                // Example: C0 80 gives ((0xC0 & 0x1F) << 6) | (0x80 & 0x3F) = 0, the NUL
                // character.
                sb.append((char) (((c & 0x1F) << 6) | (b[i + 1] & 0x3F)));
                i += 2;
            } else if ((c & 0xF0) == 0xE0 && i + 2 < b.length) {
                // Example: ED A0 BD gives 0xD000 | 0x800 | 0x3D = 0xD83D, one surrogate half; two
                // such sequences in a row rebuild the pair.
                sb.append((char) (((c & 0x0F) << 12) | ((b[i + 1] & 0x3F) << 6) | (b[i + 2] & 0x3F)));
                i += 3;
            } else if ((c & 0xF8) == 0xF0 && i + 3 < b.length) {
                // a four-byte sequence from a standard UTF-8 writer
                final int codePoint = ((c & 0x07) << 18) | ((b[i + 1] & 0x3F) << 12) | ((b[i + 2] & 0x3F) << 6) | (b[i + 3] & 0x3F);
                // A code point above U+FFFF is appended as a surrogate pair.
                sb.appendCodePoint(codePoint);
                i += 4;
            } else {
                // An unknown lead byte or a sequence cut off at the end becomes U+FFFD; decoding
                // moves on by one byte. Continuation bytes are not checked.
                sb.append('\uFFFD');
                i += 1;
            }
        }
        return sb.toString();
    }
    
    /* AMF3 */
    
    /**
     * Reads one AMF3 value.
     */
    public Object readAmf3Value() throws IOException {
        final int marker = in.readUnsignedByte();
        switch (marker) {
            case AMF3_UNDEFINED_MARKER:
                return new AmfUndefined();
                
            case AMF3_NULL_MARKER:
                return null;
                
            case AMF3_FALSE_MARKER:
                return Boolean.FALSE;
                
            case AMF3_TRUE_MARKER:
                return Boolean.TRUE;
                
            case AMF3_INTEGER_MARKER: {
                // Example: 0x1FFFFFFF has bit 28 set and becomes -1 after the extension.
                int value = readU29();
                // sign-extend the 29-bit value
                if ((value & 0x10000000) != 0) {
                    value |= 0xE0000000;
                }
                return Integer.valueOf(value);
            }
            
            case AMF3_DOUBLE_MARKER:
                return Double.valueOf(in.readDouble());
                
            case AMF3_STRING_MARKER:
                return readAmf3StringValue();
                
            case AMF3_XML_DOCUMENT_MARKER:
            case AMF3_XML_MARKER: {
                final int ref = readU29();
                // A clear low bit marks a reference to an earlier value; a set one marks inline
                // data whose byte length is ref >> 1.
                if ((ref & 1) == 0) {
                    return getAmf3Object(ref >> 1);
                }
                final XmlDocument xml = new XmlDocument(new String(readBytes(ref >> 1), StandardCharsets.UTF_8));
                amf3ObjectTable.add(xml);
                return xml;
            }
            
            case AMF3_DATE_MARKER: {
                final int ref = readU29();
                if ((ref & 1) == 0) {
                    return getAmf3Object(ref >> 1);
                }
                // Unlike AMF0, an AMF3 date carries no timezone offset.
                final AmfDate date = new AmfDate(new Date((long) in.readDouble()));
                amf3ObjectTable.add(date);
                return date;
            }
            
            case AMF3_ARRAY_MARKER:
                return readAmf3Array();
                
            case AMF3_OBJECT_MARKER:
                return readAmf3Object();
                
            case AMF3_BYTE_ARRAY_MARKER: {
                final int ref = readU29();
                if ((ref & 1) == 0) {
                    return getAmf3Object(ref >> 1);
                }
                // The byte length comes from the same header that marks the value inline.
                final byte[] byteArray = readBytes(ref >> 1);
                amf3ObjectTable.add(byteArray);
                return byteArray;
            }
            
            default:
                throw new NotAMFException("Unknown AMF3 type marker " + marker);
        }
    }
    
    private int readU29() throws IOException {
        // Up to three bytes give 7 bits each while their high bit is set, and a fourth gives 8
        // bits, for 29 bits in all.
        int result = 0;
        for (int i = 0; i < 3; ++i) {
            final int b = in.readUnsignedByte();
            if ((b & 0x80) == 0) {
                // Example: bytes 81 00 give (1 << 7) | 0 = 128.
                return (result << 7) | b;
            }
            result = (result << 7) | (b & 0x7F);
        }
        // the fourth byte contributes all 8 bits
        return (result << 8) | in.readUnsignedByte();
    }
    
    private Object getAmf3Object(final int index) throws NotAMFException {
        // The index is a right-shifted non-negative value, so only the upper bound needs checking.
        if (index >= amf3ObjectTable.size()) {
            throw new NotAMFException("Invalid AMF3 object reference " + index);
        }
        return amf3ObjectTable.get(index);
    }
    
    /**
     * Reads an AMF3 string: the first occurrence of a string as a StringValue, a later one as a
     * StringReference to it. The empty string is never kept in the table.
     */
    private StringValue readAmf3StringValue() throws IOException {
        final int ref = readU29();
        if ((ref & 1) == 0) {
            // Example: a header of 4 has a clear low bit and refers to index 2.
            final int index = ref >> 1;
            if (index >= amf3StringTable.size()) {
                throw new NotAMFException("Invalid AMF3 string reference " + index);
            }
            return new StringReference(index, amf3StringTable.get(index));
        }
        final int length = ref >> 1;
        final StringValue value = new StringValue(new String(readBytes(length), StandardCharsets.UTF_8));
        // Empty strings are left out of the table, so they do not take up an index.
        if (length > 0) {
            amf3StringTable.add(value);
        }
        return value;
    }
    
    private String readAmf3String() throws IOException {
        return readAmf3StringValue().getValue();
    }
    
    /**
     * An array with named entries is read as an AMFMixedArray, its dense entries keyed by index
     * after the named ones; an array without them as an AMFArray.
     */
    private Object readAmf3Array() throws IOException {
        final int ref = readU29();
        if ((ref & 1) == 0) {
            return getAmf3Object(ref >> 1);
        }
        final int denseCount = ref >> 1;
        // Each dense element needs at least one byte, so a larger count cannot be valid.
        if (denseCount > available()) {
            throw new NotAMFException("Invalid array length " + denseCount);
        }
        // The named entries come first and end with an empty key, so an empty first key means
        // there are none.
        String key = readAmf3String();
        if (key.isEmpty()) {
            final AMFArray array = new AMFArray();
            // Registered before the elements are read, so an element can refer back to the array.
            amf3ObjectTable.add(array);
            for (int i = 0; i < denseCount; ++i) {
                array.add(readAmf3Value());
            }
            return array;
        }
        
        final AMFMixedArray array = new AMFMixedArray();
        amf3ObjectTable.add(array);
        while (!key.isEmpty()) {
            array.put(key, readAmf3Value());
            key = readAmf3String();
        }
        for (int i = 0; i < denseCount; ++i) {
            // Dense entries follow the named ones, keyed "0", "1" and so on.
            array.put(String.valueOf(i), readAmf3Value());
        }
        return array;
    }
    
    private Object readAmf3Object() throws IOException {
        final int ref = readU29();
        // The header bits are, from lowest: inline object, inline traits, externalizable, dynamic,
        // and above them the count of sealed properties. Example: 0x23 is an inline sealed class
        // with 2 properties.
        if ((ref & 1) == 0) {
            return getAmf3Object(ref >> 1);
        }
        
        final ClassDefinition traits;
        if ((ref & 2) == 0) {
            // A traits reference uses the bits above the two flags.
            final int index = ref >> 2;
            if (index >= amf3TraitsTable.size()) {
                throw new NotAMFException("Invalid AMF3 traits reference " + index);
            }
            traits = amf3TraitsTable.get(index);
        } else {
            final boolean externalizable = (ref & 4) != 0;
            final boolean dynamic = (ref & 8) != 0;
            final int count = ref >> 4;
            traits = new ClassDefinition(readAmf3String(), externalizable, dynamic);
            for (int i = 0; i < count; ++i) {
                traits.addProperty(readAmf3String());
            }
            // The traits are registered after the class name and all property names have been
            // read.
            amf3TraitsTable.add(traits);
        }
        
        if (traits.isExternalizable()) {
            final AMFExternalizedObject object = ClassDefinitionBase.createExternalizable(traits);
            // Registered before readExternal, so references within its body resolve; the body is
            // read from this reader and uses its tables.
            amf3ObjectTable.add(object);
            object.readExternal(this);
            return object;
        }
        
        final AMFTypedObject object = new AMFTypedObject(traits);
        amf3ObjectTable.add(object);
        for (int i = 0; i < traits.getPropertyCount(); ++i) {
            // Sealed values are read in the order of the traits' property names.
            object.put(traits.getProperty(i), readAmf3Value());
        }
        if (traits.isDynamic()) {
            // Dynamic name and value pairs are read until an empty name.
            for (String key = readAmf3String(); !key.isEmpty(); key = readAmf3String()) {
                object.put(key, readAmf3Value());
            }
        }
        return object;
    }
}
