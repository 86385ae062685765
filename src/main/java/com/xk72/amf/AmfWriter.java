/*
 * Serializes an AmfMessage into AMF0 binary. The layout is a 16-bit version and a 16-bit header
 * count, then each header (name, must-understand byte, value), then a 16-bit body count and each
 * body (target, response, value). writeValue by default encodes each value into a side buffer so
 * it can write the 32-bit byte length first. writeObject chooses a marker from the value's Java
 * type and recurses into objects and arrays. Objects already written are emitted as references
 * through objectTable: one table spans all headers, and each body starts a fresh one. The field
 * out is swapped during writing, so one instance must not serialize two messages at once.
 */
package com.xk72.amf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes AMF0 messages.
 * 
 */
public class AmfWriter implements AmfConstants {
    
    /**
     * This is true by default, and only the private setter can change it.
     */
    private boolean lengthPrefixed = true;
    /**
     * Points at the stream currently being written. writeValue swaps in a buffer stream while it
     * encodes one value, then restores this stream.
     */
    protected AmfOutputStream out;
    /**
     * This is null until resetObjectTable runs. writeReference depends on it, and serialize makes
     * sure it is set by writing the headers first.
     */
    private List<TypedValue> objectTable;
    
    public final byte[] serialize(final AmfMessage amfMessage) throws IOException {
        
        final ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
        serialize(amfMessage, messageBytes);
        
        return messageBytes.toByteArray();
    }
    
    public void serialize(final AmfMessage amfMessage, final OutputStream outputStream) throws IOException {
        
        // The caller's stream is wrapped here, and the close below closes that stream as well,
        // because DataOutputStream closes the stream it wraps. Closing a ByteArrayOutputStream has
        // no effect, which is why the byte[] form can still read it afterwards.
        out = new AmfOutputStream(outputStream);
        
        writeHeaders(amfMessage);
        writeBodies(amfMessage);
        
        out.close();
    }
    
    protected void resetObjectTable() {
        objectTable = new ArrayList<>();
    }
    
    private void writeHeaders(final AmfMessage amfMessage) throws IOException {
        // writeShort keeps only the low 16 bits of the version.
        out.writeShort(amfMessage.getVersion());
        
        final int headerCount = amfMessage.getHeaders().size();
        
        out.writeShort(headerCount);
        // The table is reset once, before the loop, so a value repeated across headers is written
        // as a reference to its entry from the earlier header.
        resetObjectTable();
        
        for (int i = 0; i < headerCount; ++i) {
            final AmfHeader header = amfMessage.getHeaders().get(i);
            
            writeString(header.getName());
            // The flag is written as a single byte, 1 or 0.
            writeBoolean(header.isMustUnderstand());
            
            writeValue(header.getContent());
        }
    }
    
    private void writeBodies(final AmfMessage amfMessage) throws IOException {
        
        final int bodyCount = amfMessage.getBodies().size();
        
        out.writeShort(bodyCount);
        for (int i = 0; i < bodyCount; ++i) {
            
            // A fresh table for each body means references never point into another body or into
            // the headers.
            resetObjectTable();
            
            final AmfBody body = amfMessage.getBodies().get(i);
            
            // Target and response are bare strings with a 16-bit length and no marker byte.
            writeString(body.getTarget());
            writeString(body.getResponse());
            
            writeValue(body.getData());
        }
    }
    
    private void writeValue(final Object value) throws IOException {
        
        if (lengthPrefixed) {
            
            // The length has to come before the value, so the value is encoded into a buffer
            // first. For example, a Number encodes to 9 bytes (marker plus 8-byte double), so the
            // output is 00 00 00 09 followed by those 9 bytes.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final AmfOutputStream mainOut = out;
            out = new AmfOutputStream(byteArrayOutputStream);
            writeObject(value);
            out.close();
            
            mainOut.writeInt(byteArrayOutputStream.size());
            mainOut.write(byteArrayOutputStream.toByteArray());
            
            out = mainOut;
            
        } else {
            // A length of -1 stands in for the length and is followed by the value written
            // directly.
            out.writeInt(-1);
            writeObject(value);
        }
    }
    
    protected void writeObject(final Object value) throws IOException {
        
        // null is written as the single byte 0x05.
        if (value == null) {
            out.writeByte(AMF0_NULL_MARKER);
            
        } else if (value instanceof Number) {
            out.writeByte(AMF0_NUMBER_MARKER);
            // Every Number, including Integer and Long, is written as an 8-byte double.
            writeNumber((Number) value);
            
        } else if (value instanceof Boolean) {
            out.writeByte(AMF0_BOOLEAN_MARKER);
            writeBoolean(((Boolean) value).booleanValue());
            
        } else if (value instanceof StringValue) {
            
            // StringValue and String both produce marker 0x02 followed by the same form: a 16-bit
            // length and UTF-8 bytes.
            out.writeByte(AMF0_STRING_MARKER);
            
            writeStringValue((StringValue) value);
            
        } else if (value instanceof String) {
            out.writeByte(AMF0_STRING_MARKER);
            
            writeString((String) value);
            
        } else if (value instanceof AMFTypedObject) {
            // AMFTypedObject is tested before AMFObject, and AMFMixedArray before AMFArray. A
            // value that matches both takes the earlier branch, so reordering these tests changes
            // the output.
            writeTypedObject((AMFTypedObject) value);
            
        } else if (value instanceof AMFObject) {
            writeObject((AMFObject) value);
            
        } else if (value instanceof ObjectWrapper) {
            final ObjectWrapper wrapper = (ObjectWrapper) value;
            // The wrapped value must be an AMFObject; anything else raises ClassCastException
            // here.
            writeObject((AMFObject) wrapper.getWrapped());
            
        } else if (value instanceof AMFMixedArray) {
            writeEcmaArray((AMFMixedArray) value);
            
        } else if (value instanceof AMFArray) {
            writeArray((AMFArray) value);
            
        } else if (value instanceof AmfUndefined) {
            // The undefined and unsupported markers are written with no payload.
            out.writeByte(AMF0_UNDEFINED_MARKER);
            
        } else if (value instanceof AmfDate) {
            out.writeByte(AMF0_DATE_MARKER);
            
            writeDate((AmfDate) value);
            
        } else if (value instanceof UnsupportedValue) {
            out.writeByte(AMF0_UNSUPPORTED_MARKER);
            
        } else if (value instanceof XmlDocument) {
            out.writeByte(AMF0_XML_DOCUMENT_MARKER);
            
            writeXmlDocument((XmlDocument) value);
            
        } else {
            // Any other type stops serialization with an exception that names the class.
            throw new AMFException("AMF contained unrecognised type: " + value.getClass().getName());
        }
    }
    
    // Writes a reference if the value was already written, otherwise records it and returns false.
    private boolean writeReference(final TypedValue referenced) throws IOException {
        
        // indexOf compares with equals, so a distinct object that is equal by its own equals is
        // written as a reference to the first one. The lookup is linear in the number of entries
        // recorded.
        final int index = objectTable.indexOf(referenced);
        if (index != -1) {
            // Indices follow the order values were recorded, so the first object recorded is index
            // 0.
            writeReferenceIndex(index);
            return true;
        }
        
        // The object is recorded before its contents are written, so a nested value that equals it
        // is found and written as a reference.
        objectTable.add(referenced);
        
        return false;
    }
    
    private void writeObject(final AMFObject object) throws IOException {
        if (!writeReference(object)) {
            out.writeByte(AMF0_OBJECT_MARKER);
            
            writeMixedArray(object);
        }
    }
    
    private void writeMixedArray(final AMFMixedArray mixedArray) throws IOException {
        // Keys are written in getKeysInOrder order. Each key is a 16-bit-length name followed by
        // the full value with its own marker.
        for (final String key : mixedArray.getKeysInOrder()) {
            
            writeString(key);
            
            writeObject(mixedArray.get(key));
        }
        
        // An empty name followed by the end marker gives the bytes 00 00 09, which close the
        // object.
        writeString("");
        out.writeByte(AMF0_OBJECT_END_MARKER);
    }
    
    private void writeArray(final AMFArray array) throws IOException {
        if (!writeReference(array)) {
            out.writeByte(AMF0_STRICT_ARRAY_MARKER);
            
            final int size = array.size();
            // The element count is a 32-bit int, and each element is then marker-encoded in index
            // order.
            out.writeInt(size);
            
            for (int i = 0; i < size; ++i) {
                writeObject(array.get(i));
            }
        }
    }
    
    private void writeEcmaArray(final AMFMixedArray ecmaArray) throws IOException {
        if (!writeReference(ecmaArray)) {
            out.writeByte(AMF0_ECMA_ARRAY_MARKER);
            
            // the element count is always written as zero
            out.writeInt(0);
            
            // The properties and the 00 00 09 end follow the count, the same as for a plain
            // object.
            writeMixedArray(ecmaArray);
        }
    }
    
    private void writeTypedObject(final AMFTypedObject typedObject) throws IOException {
        if (!writeReference(typedObject)) {
            out.writeByte(AMF0_TYPED_OBJECT_MARKER);
            
            // The class name comes straight after the marker, and the properties follow as for a
            // plain object.
            writeString(typedObject.getClassDefinition().getClassName());
            
            writeMixedArray(typedObject);
        }
    }
    
    protected final void writeNumber(final Number value) throws IOException {
        // Converting to double rounds long values above 2^53.
        final double number = value.doubleValue();
        
        out.writeDouble(number);
    }
    
    private void writeBoolean(final boolean value) throws IOException {
        out.writeByte(value ? 1 : 0);
    }
    
    private void writeStringValue(final StringValue value) throws IOException {
        writeString(value.getValue());
    }
    
    private void writeString(final String value) throws IOException {
        // The length counts UTF-8 bytes, not chars, so "é" is written as 00 02 C3 A9. The length
        // field is 16 bits.
        final byte[] nameBytes = value.getBytes("UTF-8");
        final int length = nameBytes.length;
        
        out.writeShort(length);
        out.write(nameBytes);
    }
    
    private void writeDate(final AmfDate date) throws IOException {
        final Date aDate = date.getDate();
        final long timeMillis = aDate.getTime();
        // Example: an offset of 3,600,000 gives -60, and -18,000,000 gives 300. Integer division
        // truncates toward zero.
        final int timezoneOffset = date.getTimezoneOffset() / -60000;
        
        // The long millisecond count is widened to double, which is exact for magnitudes up to
        // 2^53.
        out.writeDouble(timeMillis);
        out.writeShort(timezoneOffset);
    }
    
    private void writeXmlDocument(final XmlDocument xmlDocument) throws IOException {
        
        // XML uses the 32-bit length, modified UTF-8 form, so it is not capped at 65535 bytes the
        // way 16-bit-length strings are.
        AmfOutputStream.writeString(xmlDocument.getXml(), out);
    }
    
    private void writeReferenceIndex(final int index) throws IOException {
        // write(int) writes one byte, the low 8 bits, so this is just 0x07. The index then follows
        // as 16 bits.
        out.write(AMF0_REFERENCE_MARKER);
        
        out.writeShort(index);
    }
    
    private static void initialize() {
    }
    
    private boolean isLengthPrefixed() {
        return lengthPrefixed;
    }
    
    private void setLengthPrefixed(final boolean useLengthPrefix) {
        lengthPrefixed = useLengthPrefix;
    }
}
