package com.xk72.proxy;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.throttle.ThrottledConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for a handler over one socket. It closes the parsed input, the output and the socket, and
 * probes for waiting input without consuming it.
 */
public abstract class AbstractProxyHandler implements ProxyHandler {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.SocketRemoteConnection");
    /**
     * Set to null by close; isReadable takes null to mean closed.
     */
    protected Socket socket;
    /**
     * May be the very same object as socket.
     */
    protected LocalBindingSocket connection;
    /**
     * Must support unread, which isReadable uses to put probed bytes back.
     */
    protected HttpMessageParser bufferedInput;
    protected ProxyOutputStream bufferedOutput;
    public InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * Leaves every field null, so close does nothing until a subclass sets them.
     */
    protected AbstractProxyHandler() {
    }

    /**
     * Passes the one socket as both the raw socket and the connection, so close closes it only
     * once.
     */
    private AbstractProxyHandler(LocalBindingSocket socket, HttpMessageParser input, ProxyOutputStream output) throws IOException {
        this(socket, socket, input, output);
    }

    /**
     * This handler takes ownership of input and output, and close closes them.
     */
    public AbstractProxyHandler(Socket socket, LocalBindingSocket connection, HttpMessageParser input, ProxyOutputStream output) throws IOException {
        this.socket = socket;
        this.connection = connection;
        bufferedInput = input;
        bufferedOutput = output;
        // A null connection leaves both streams null; subclasses that pass null must never read
        // them.
        this.inputStream = connection != null ? connection.getInputStream() : null;
        this.outputStream = connection != null ? connection.getOutputStream() : null;
    }

    @Override
    public final boolean isClosed() {
        return true;
    }

    /**
     * Each resource is closed even if closing an earlier one fails. The input, output and socket
     * fields are set to null, so a second close skips them.
     */
    @Override
    public final void close() {
        if (bufferedInput != null) {
            try {
                bufferedInput.close();
            } catch (IOException io) {
                // Ignore.
            }
            bufferedInput = null;
        }

        if (bufferedOutput != null) {
            try {
                bufferedOutput.close();
            } catch (IOException io) {
                // Ignore.
            }
            bufferedOutput = null;
        }

        if (socket != null) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Disconnecting from " + socket.getRemoteSocketAddress());

            try {
                socket.close();
            } catch (IOException io) {
                // Ignore.
            }

            // Closes the connection separately only when it is a different object from the socket,
            // so a shared socket is not closed twice.
            if (connection != socket) {
                try {
                    connection.close();
                } catch (IOException io) {
                    // Ignore.
                }
            }
            // Nulling the socket makes a second close a no-op and makes isReadable return false
            // afterwards.
            socket = null;
        }
    }

    /**
     * Null after close.
     */
    public final Socket getSocket() {
        return this.socket;
    }

    @Override
    public final HttpMessageParser getInput() {
        // Null after close.
        return this.bufferedInput;
    }

    @Override
    public final ProxyOutputStream getOutput() {
        return this.bufferedOutput;
    }

    @Override
    public boolean isReadable() throws IOException {
        // Once close has run the socket is null, so a closed connection always reports
        // unreadable.
        if (socket == null)
            return false;

        // Throttled connections answer from their own state instead of the timeout probe below.
        if(connection instanceof ThrottledConnection)
            return ((ThrottledConnection)connection).isReadable();

        try {
            // Saved before the probe so the finally block can restore it.
            int oldTimeout = socket.getSoTimeout();
            try {
                // Use a 1ms timeout so the probe reads below return almost immediately.
                socket.setSoTimeout(1);
                // Take whatever is already buffered; it is pushed back afterwards.
                byte[] b = null;
                int available;
                // Buffered input above 8192 bytes counts as readable without reading it, which
                // bounds the pushback copy.
                if ((available = bufferedInput.available()) > 8192) {
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("Available too large to buffer " + available);
                    // Returns before reading anything, so nothing needs to be pushed back.
                    return true;
                } else if (available > 0) {
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("Buffering available " + available);
                    b = new byte[available];
                    try {
                        bufferedInput.read(b);
                    } catch (SocketTimeoutException ste) {
                        if (LOG.isLoggable(Level.FINER))
                            LOG.finer("Timeout during available buffering");
                        return true;
                    }
                }

                // Runs whether or not bytes were buffered; b stays null when nothing was.
                try {
                    // Then try to read a byte. If we time out with nothing received, then we're readable.
                    int read = bufferedInput.read();
                    if (read != -1) {
                        // If we received a byte, we'll push it back on, as well as the buffer.
                        bufferedInput.unread(read);
                        // The probe byte is pushed back before the buffered bytes, so the buffered
                        // bytes end up first, matching the order they were read in.
                        if (b != null)
                            bufferedInput.unread(b);
                        return true;
                    } else {
                        // The socket has closed (or is closing), we'll put our existing buffer back though.
                        if (b != null)
                            bufferedInput.unread(b);
                        return false;
                    }
                } catch (SocketTimeoutException ste) {
                    // The buffered bytes go back even on timeout, so no input is lost.
                    if (b != null)
                        bufferedInput.unread(b);
                    // A timeout with nothing received counts as readable, since the connection has
                    // not reported end of stream.
                    return true;
                }
            } finally {
                // Restore the original socket timeout.
                try {
                    // The 1ms timeout must not outlive the probe, or later blocking reads on this
                    // socket would time out almost at once.
                    socket.setSoTimeout(oldTimeout);
                } catch (SocketException se) {
                    // Not much we can do about SocketExceptions when resetting timeouts.
                }
            }
        } catch (SocketException se) {
            // A SocketException while probing means the connection is not readable.
            return false;
        }
    }

    /**
     * Nothing to reset at this level; subclasses may override.
     */
    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        // The description comes from connection rather than socket, so it still shows an address
        // after close as long as connection is set.
        Socket connection;
        // Read once into a local, so the null check and the use see the same object.
        if ((connection = this.connection) == null)
            return "Remote connection - DISCONNECTED";
        return "Remote connection " + connection.getRemoteSocketAddress();
    }
}
