package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.util.css.SimpleFormatter;

/**
 * Snapshot of how a protobuf body is shown: config location, expanded flag, format, message type
 * and delimited flag.
 */
public class ProtobufViewState {

    private AbstractProtocolBuffersViewer.ConfigLocation location;
    private boolean expanded;
    private String format;
    private String messageType;
    /**
     * Boxed, so it may be null; callers must not unbox it without checking.
     */
    private Boolean delimited;

    public ProtobufViewState(final AbstractProtocolBuffersViewer.ConfigLocation location, final boolean expanded, final String format, final String messageType, final Boolean delimited) {
        this.location = location;
        this.expanded = expanded;
        this.format = format;
        this.messageType = messageType;
        this.delimited = delimited;
    }

    public final AbstractProtocolBuffersViewer.ConfigLocation getLocation() {
        return location;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final String getFormat() {
        return format;
    }

    public final String getMessageType() {
        return messageType;
    }

    public final Boolean getDelimited() {
        return delimited;
    }

    /**
     * Leaves every field null or false.
     */
    public ProtobufViewState() {
    }

    public static String format(final String s) {
        return SimpleFormatter.format(s);
    }
}
