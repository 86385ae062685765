/*
 * Mutable container for one AMF packet: a version number plus ordered lists of headers and bodies.
 * AmfWriter reads the headers first, then the bodies, each in list order.
 */
package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * A holder class for an AMF message
 */
public class AmfMessage {
    
    /**
     * The version stays 0 unless set. AmfWriter writes it as a 16-bit field.
     */
    private int version;
    private final List<AmfBody> bodies;
    private final List<AmfHeader> headers;
    
    public AmfMessage() {
        this.bodies = new ArrayList<>();
        this.headers = new ArrayList<>();
    }
    
    public final int getVersion() {
        return version;
    }
    
    public final void setVersion(final int version) {
        this.version = version;
    }
    
    /**
     * Both getters return the live lists, in the order items were added, so changes made through
     * them change the message.
     */
    public final List<AmfBody> getBodies() {
        return bodies;
    }
    
    public final List<AmfHeader> getHeaders() {
        return headers;
    }
    
    public final void addHeader(final AmfHeader header) {
        this.headers.add(header);
    }
    
    public final void addBody(final AmfBody body) {
        this.bodies.add(body);
    }
    
    @Override
    public String toString() {
        return "AMF Message";
    }
}
