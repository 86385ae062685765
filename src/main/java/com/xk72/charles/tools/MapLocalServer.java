/*
 * One-shot local HTTP server that answers a single connection with the contents of one file. The
 * constructor binds a listening socket, and getLocalPort reports the chosen port to the caller.
 * run accepts exactly one connection, serves it, then closes the listener. serveFile first drains
 * the request body, then sends a 200 response with length, content type and a header naming the
 * file, followed by the file's bytes.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.MimeTypes;
import com.proxy.http.HttpFields;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class MapLocalServer implements Runnable {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalServerSocket");

    private ServerSocket serverSocket;
    private File file;

    public MapLocalServer(File file) throws IOException {
        this.file = file;

        // Port 0 lets the OS pick a free port, and a null host name resolves to the loopback
        // address, so only local clients can connect; the backlog is 10.
        this.serverSocket = new ServerSocket(0, 10, InetAddress.getByName(null));
    }

    @Override
    public void run() {
        try {
            // Blocks until one client connects; the finally then closes the listener, so no
            // further connections are accepted.
            serveFile(serverSocket.accept());

        } catch(IOException e) {
            LOG.log(Level.WARNING, e.toString(), e);

        } finally {
            try {
                serverSocket.close();

            } catch(IOException e) {
                LOG.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    protected void serveFile(Socket sock) throws IOException {

        try(HttpMessageParser sockParser = new HttpMessageParser(sock.getInputStream())) {
            sockParser.setHeadersPending();
            // The whole request is read before answering: a socket closed with unread data is
            // reset, and the proxy then loses the answer.
            HttpFields requestHeader = sockParser.readHeaders(true);
            if("chunked".equalsIgnoreCase(requestHeader.getField("Transfer-Encoding"))) {
                new ChunkedInputStream(sockParser).transferTo(OutputStream.nullOutputStream());
            } else {
                // Without chunking, the body length comes from Content-Length and that many bytes
                // are skipped.
                sockParser.skip(requestHeader.getLongField("Content-Length"));
            }

            long size = file.length();

            String contentType = MimeTypes.getFileTypeMap().getContentType(file);
            if(contentType.equals("application/octet-stream")) {
                // unknown content types are served as plain text
                contentType = "text/plain";
            }

            HttpFields responseHeader = new HttpFields();
            responseHeader.setResponseStatus(200, "OK");
            responseHeader.addField("Content-Length", "" + size);
            responseHeader.addField("Content-Type", contentType);
            // Names the served file so the mapped response can be traced to its local source.
            responseHeader.addField("X-Charles-Map-Local", file.toString());

            try(ProxyOutputStream sockOut = new ProxyOutputStream(sock.getOutputStream())) {
                sockOut.writeHeaders(responseHeader, true);

                try(FileInputStream fileIn = new FileInputStream(file)) {
                    // Copies the file in 8 KB blocks until read returns -1, then flushes, so the
                    // file is never held in memory whole.
                    byte[] buf = new byte[8192];
                    int rd;
                    rd = fileIn.read(buf);

                    while(rd != -1) {
                        sockOut.write(buf, 0, rd);

                        rd = fileIn.read(buf);
                    }

                    sockOut.flush();
                }
            }

        } finally {
            // The socket is closed whether serving succeeds or throws; the nested
            // try-with-resources close the file, output stream and parser before this runs.
            sock.close();
        }
    }

    public final int getLocalPort() {
        return serverSocket.getLocalPort();
    }
}
