/*
 * Plain value holder: the full constructor sets all five fields together, and they are only read
 * afterwards. delimited is a Boolean, so unlike json it can also be null.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.util.css.SimpleFormatter;

/**
 * Snapshot of how a protobuf body is shown: config location, JSON flag, descriptor URL, message
 * type and delimited flag.
 */
public class ProtobufViewState {

    private AbstractProtocolBuffersViewer.ConfigLocation location;
    private boolean json;
    private String descriptorUrl;
    private String messageType;
    /**
     * Boxed so that a state can leave delimited unset as null, while json always holds true or
     * false.
     */
    private Boolean delimited;

    public ProtobufViewState(final AbstractProtocolBuffersViewer.ConfigLocation location, final boolean json, final String descriptorUrl, final String messageType, final Boolean delimited) {
        this.location = location;
        this.json = json;
        this.descriptorUrl = descriptorUrl;
        this.messageType = messageType;
        this.delimited = delimited;
    }

    public final AbstractProtocolBuffersViewer.ConfigLocation getLocation() {
        return location;
    }

    public final boolean isJson() {
        return json;
    }

    public final String getDescriptorUrl() {
        return descriptorUrl;
    }

    public final String getMessageType() {
        return messageType;
    }

    public final Boolean getDelimited() {
        return delimited;
    }

    /**
     * Leaves location, descriptorUrl, messageType and delimited null, and json false.
     */
    public ProtobufViewState() {
    }

    /**
     * Uses no instance state and returns whatever SimpleFormatter.format gives for s.
     */
    public static String format(final String s) {
        return SimpleFormatter.format(s);
    }
}
