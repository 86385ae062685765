package com.xk72.charles.lib;

import java.io.IOException;

/**
 * A request body to send, with the Content-Type header value that describes it.
 */
public interface PostBody {

    String getContentType();

    /**
     * Declares IOException, so callers must handle failure to produce the bytes.
     */
    byte[] getBytes() throws IOException;
}
