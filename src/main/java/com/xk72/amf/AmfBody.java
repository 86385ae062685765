package com.xk72.amf;

/**
 * A body of an AMF message: the target it is sent to, the response URI replies go to, and its
 * data.
 */
public class AmfBody {
    
    private final String target;
    private final String response;
    /**
     * Only data can change, so a body's value can be replaced while target and response stay
     * fixed.
     */
    private Object data;
    
    public AmfBody(final String target, final String response, final Object data) {
        this.target = target;
        this.response = response;
        this.data = data;
    }
    
    public final String getTarget() {
        return target;
    }
    
    public final String getResponse() {
        return response;
    }
    
    public final Object getData() {
        return data;
    }
    
    public final void setData(final Object data) {
        this.data = data;
    }
    
    @Override
    public String toString() {
        return target;
    }
}
