/*
 * Base for filter streams that ReadTimestamp.findStatsStream can see through by way of the
 * WrappingStream interface.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public abstract class DelegatingInputStream extends FilterInputStream implements
        WrappingStream {
    public DelegatingInputStream(InputStream in) {
        super(in);
    }
}
