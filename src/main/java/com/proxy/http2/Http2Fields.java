package com.proxy.http2;

import com.proxy.http.HttpFields;

import java.util.ArrayList;

/**
 * The header block of an HTTP/2 request or response. Pseudo-headers (":method", ":path", ":status" ...) are
 * ordinary fields here and there is no textual first line. A block that came in a PUSH_PROMISE frame is marked
 * as such.
 */
public class Http2Fields extends HttpFields {
    private static final long serialVersionUID = 1L;

    private boolean pushPromise;

    public boolean isPushPromise() {
        return pushPromise;
    }

    public void setPushPromise(boolean pushPromise) {
        this.pushPromise = pushPromise;
    }

    /**
     * The :authority pseudo-header stands for Host when there is one.
     */
    @Override
    public String getHost() {
        String authority = getField(":authority");
        return authority != null ? authority : super.getHost();
    }

    @Override
    public void setHost(String host) {
        if (host != null && indexOf(":authority") != -1) {
            setField(":authority", host);
        } else {
            super.setHost(host);
        }
    }

    @Override
    public Http2Fields clone() {
        Http2Fields result = new Http2Fields();
        result.setFirstLine(getFirstLine());
        result.fieldNames = new ArrayList<String>(this.fieldNames);
        result.fieldValues = new ArrayList<String>(this.fieldValues);
        result.pushPromise = this.pushPromise;
        return result;
    }
}
