/*
 * Abstract destination that accepts chunks of bytes and can be flushed.
 */
package com.xk72.charles.tools;

import java.io.IOException;

abstract class ByteSink {
    /**
     * Only the first byteCount bytes of the array are meant to be written.
     */
    public abstract void write(byte[] bytes, int byteCount) throws IOException;

    public abstract void flush() throws IOException;
}
