package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

import java.time.DateTimeException;
import java.time.Instant;

/**
 * Node for a google.protobuf.Timestamp, summarised as a UTC date and time such as
 * "2020-01-02T03:04:05.600Z".
 */
public final class TimestampNode extends ScalarFieldNode {

    /**
     * The field in the message that represents the seconds since the epoch.
     */
    private final FieldDescriptor secondsField;
    /**
     * The field in the message that represents the nanos.
     */
    private final FieldDescriptor nanosField;

    public TimestampNode(ProtobufTreeModel model,
                         ExtensionRegistryBuilder messageDescriptor,
                         MessageNodeParent parent,
                         FieldDescriptor fieldDescriptor,
                         String text,
                         boolean present,
                         Message message) {
        super(model, messageDescriptor, parent, fieldDescriptor, text, present, message);

        // capture the relevant fields
        secondsField = matchScalarField(FieldDescriptor.Type.INT64, message.getDescriptorForType().findFieldByName("seconds"));
        nanosField = matchScalarField(FieldDescriptor.Type.INT32, message.getDescriptorForType().findFieldByName("nanos"));
    }

    @Override
    protected final String computeSummary() {
        // An unset timestamp falls back to the ordinary message display.
        if (!isSet()) {
            return super.computeSummary();
        }

        // A null read counts as 0. Seconds 1577934245 with nanos 600000000 give
        // "2020-01-02T03:04:05.600Z", and both null give "1970-01-01T00:00:00Z".
        Number secondsNumber = readNumber(secondsField);
        Number nanosNumber = readNumber(nanosField);
        long seconds = secondsNumber == null ? 0 : secondsNumber.longValue();
        int nanos = nanosNumber == null ? 0 : nanosNumber.intValue();
        try {
            // Instant carries nanos of a second or more, or negative nanos, into the seconds.
            return Instant.ofEpochSecond(seconds, nanos).toString();
        } catch (DateTimeException e) {
            // outside the range a date can show; the message text is shown instead
            return super.computeSummary();
        }
    }
}
