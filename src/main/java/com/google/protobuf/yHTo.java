package com.google.protobuf;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

/**
 * Converts the value of a single field to and from the text shown in the protobuf trees. It sits
 * in this package for TextFormat's package-private number parsing (which takes the ranges of the
 * unsigned types and hex or octal forms) and string escaping.
 */
public final class yHTo {
    
    private yHTo() {
    }
    
    /**
     * The default value of a field: its declared default, or for a message field or one element of
     * a repeated field the default of its type.
     */
    public static Object VPvq(final FieldDescriptor field) {
        // Only a single, non-message field takes the descriptor's default; an element of a
        // repeated field or a message field gets the zero value of its type below.
        if (!field.isRepeated() && field.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
            return field.getDefaultValue();
        }
        switch (field.getJavaType()) {
            case INT:
                return 0;
            case LONG:
                return 0L;
            case FLOAT:
                return 0f;
            case DOUBLE:
                return 0d;
            case BOOLEAN:
                return false;
            case STRING:
                return "";
            case BYTE_STRING:
                return ByteString.EMPTY;
            case ENUM:
                // The first declared value, which every enum type has.
                return field.getEnumType().getValues().get(0);
            case MESSAGE:
            default:
                return DynamicMessage.getDefaultInstance(field.getMessageType());
        }
    }
    
    /**
     * The text of a field value: strings and bytes escaped as in the text format but without
     * quotes, unsigned types as unsigned, enum values by name.
     */
    public static String VPvq(final FieldDescriptor field, final Object value) {
        switch (field.getType()) {
            case UINT32:
            case FIXED32:
                // Prints the int bits as unsigned, so -1 in a uint32 field gives "4294967295".
                return TextFormat.unsignedToString((Integer) value);
            case UINT64:
            case FIXED64:
                return TextFormat.unsignedToString((Long) value);
            case STRING:
                return TextFormat.escapeText((String) value);
            case BYTES:
                return TextFormat.escapeBytes((ByteString) value);
            case ENUM:
                return ((EnumValueDescriptor) value).getName();
            case MESSAGE:
            case GROUP:
                // A message value prints on one line.
                return TextFormat.printer().shortDebugString((MessageOrBuilder) value);
            default:
                return value.toString();
        }
    }
    
    /**
     * The field value a text stands for; the inverse of {@link #VPvq(FieldDescriptor, Object)}.
     * 
     * @throws IllegalArgumentException if the text is not a value of the field's type
     */
    public static Object VPvq(final FieldDescriptor field, final String text) {
        // Numbers, bools and enums use the trimmed text; strings, bytes and messages use the text
        // as given, so a string keeps its leading and trailing spaces.
        final String trimmed = text.trim();
        try {
            switch (field.getType()) {
                case INT32:
                case SINT32:
                case SFIXED32:
                    return TextFormat.parseInt32(trimmed);
                case UINT32:
                case FIXED32:
                    // Takes 0 to 4294967295 and returns the int bits, so "4294967295" gives -1,
                    // the inverse of the printing above.
                    return TextFormat.parseUInt32(trimmed);
                case INT64:
                case SINT64:
                case SFIXED64:
                    return TextFormat.parseInt64(trimmed);
                case UINT64:
                case FIXED64:
                    return TextFormat.parseUInt64(trimmed);
                case FLOAT:
                    // Parsed as a double and then narrowed, so a value beyond the float range
                    // becomes infinity.
                    return (float) parseDouble(trimmed);
                case DOUBLE:
                    return parseDouble(trimmed);
                case BOOL:
                    return parseBoolean(trimmed);
                case STRING:
                    return TextFormat.unescapeText(text);
                case BYTES:
                    return TextFormat.unescapeBytes(text);
                case ENUM:
                    return parseEnum(field, trimmed);
                case MESSAGE:
                case GROUP:
                default:
                    final Message.Builder builder = DynamicMessage.newBuilder(field.getMessageType());
                    TextFormat.merge(text, builder);
                    return builder.build();
            }
        } catch (TextFormat.InvalidEscapeSequenceException | TextFormat.ParseException e) {
            // Only escape and parse errors need wrapping. NumberFormatException from the number
            // parsers and parseBoolean's own exception are already IllegalArgumentExceptions and
            // pass through.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    
    /**
     * Also takes the text format's inf, infinity and nan, in any case and with either sign.
     */
    private static double parseDouble(final String text) {
        final String lower = text.toLowerCase();
        final boolean negative = lower.startsWith("-");
        // The sign is stripped only to match the special words. Double.parseDouble gets the
        // original text, which may keep its sign: "-INF" gives negative infinity and "-1.5" stays
        // -1.5.
        final String unsigned = negative || lower.startsWith("+") ? lower.substring(1) : lower;
        if (unsigned.equals("inf") || unsigned.equals("infinity")) {
            return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        if (unsigned.equals("nan")) {
            return Double.NaN;
        }
        return Double.parseDouble(text);
    }
    
    private static boolean parseBoolean(final String text) {
        // Case-sensitive: "True" and "T" are rejected.
        if (text.equals("true") || text.equals("t") || text.equals("1")) {
            return true;
        }
        if (text.equals("false") || text.equals("f") || text.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Expected \"true\" or \"false\", found \"" + text + "\"");
    }
    
    /**
     * Takes the value's name or number.
     */
    private static EnumValueDescriptor parseEnum(final FieldDescriptor field, final String text) {
        EnumValueDescriptor value = field.getEnumType().findValueByName(text);
        if (value == null) {
            try {
                // A number is tried only when no value has that name, so "2" finds the value
                // numbered 2. A number with no value leaves null and reaches the error below.
                value = field.getEnumType().findValueByNumber(TextFormat.parseInt32(text));
            } catch (NumberFormatException e) {
                // not a number either
            }
        }
        if (value == null) {
            throw new IllegalArgumentException("Enum type \"" + field.getEnumType().getFullName() + "\" has no value named \"" + text + "\"");
        }
        return value;
    }
}
