/*
 * Saves copies of successful responses to disk under a host-and-path directory tree. update fixes
 * the save directory. When a response header arrives for a selected location, a ByteSink is stored
 * as an event attribute keyed by this filter, body chunks are written through it, and the final
 * response callback flushes it. IOExceptions are only logged, so they do not interrupt the proxied
 * exchange.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.CategoryMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

final class MirrorFilter extends ProxyAdapter implements CharlesToolFilter {
    private File saveDir;
    private MirrorTool tool;

    MirrorFilter(MirrorTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
        saveDir = new File(((MirrorTool$MirrorConfiguration) configuration).getSavePath());
        // A missing or non-directory save path leaves saveDir null, turning mirroring off until
        // the next update.
        if (!saveDir.exists() || !saveDir.isDirectory())
            saveDir = null;
    }

    private static boolean isSuccessfulResponse(ProxyEvent event) {
        int status = ((HttpFields) event.getResponseHeader()).getResponseStatus();
        return status == 200 || status == 206;
    }

    private static boolean isPartialResponse(ProxyEvent event) {
        return ((HttpFields) event.getResponseHeader()).getResponseStatus() == 206;
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent event) {
        Location location = event.toLocation();
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) tool.getConfiguration();
        // With selected locations turned off, every location is mirrored.
        boolean selected = configuration.isUseSelectedLocations()
                ? CategoryMatcher.matches(location, configuration.getLocations().getLocationPatterns()) : true;
        if (selected) {
            if (saveDir != null) {
                if (isSuccessfulResponse(event)) {
                    event.setWantResponseBodyDecoded();

                    String path = event.getPath();
                    // E.g. path "/a/b/page.html" gives dir "/a/b/" and a name taken from getFile
                    // after index 4; when nothing follows, the name becomes index.html.
                    int slash = path.lastIndexOf('/');
                    String dir = path.substring(0, slash + 1);
                    String file = event.getFile().substring(slash + 1);
                    if (file.length() == 0)
                        file = "index.html";

                    // E.g. host "example.com" on port 8080 gives "example.com_8080/a/b/"; port -1
                    // adds no suffix.
                    String saveDirForRequest = event.getHost() + (event.getPort() != -1 ? "_" + event.getPort() : "") + dir;
                    saveDirForRequest = ErrorMessages.encodeFileName(saveDirForRequest, true);
                    file = ErrorMessages.encodeFileName(file, false);
                    // Caps the name at 255 characters, the usual per-name limit of common file
                    // systems.
                    if (file.length() > 255)
                        file = file.substring(0, 255);

                    try {
                        File dir2 = new File(saveDir, saveDirForRequest);
                        dir2.mkdirs();
                        File saveFile = new File(dir2, file);

                        // A 206 keeps the existing file so its range is written in place; a 200
                        // deletes and recreates it.
                        if (isPartialResponse(event)) {
                            if (!saveFile.exists())
                                saveFile.createNewFile();
                            // A missing or malformed Content-Range throws here, is logged below
                            // and leaves no sink attached.
                            event.setAttribute(this, new PartialFileWriter(event, saveFile));
                        } else {
                            saveFile.delete();
                            saveFile.createNewFile();
                            event.setAttribute(this, new FileResponseWriter(saveFile));
                        }

                        event.addTag(tool.getName());
                    } catch (IOException e) {
                        MirrorTool.LOG.log(Level.SEVERE, "Mirror failed for \"" + event.toURL() + "\": " + e);
                    }
                }
            }
        }
    }

    @Override
    public final void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) {
        // Only events that passed setup in receivedResponseHeader carry a sink; others are
        // ignored.
        ByteSink s = (ByteSink) event.getAttribute(this);
        if (s != null) {
            try {
                s.write(buffer, length);
            } catch (IOException e) {
                MirrorTool.LOG.log(Level.SEVERE, "Mirror failed for \"" + event.toURL() + "\": " + e);
            }
        }
    }

    @Override
    public final void receivedResponse(ProxyEvent event) {
        ByteSink s = (ByteSink) event.getAttribute(this);
        if (s != null) {
            try {
                // flush closes the file in both sink types, finishing the mirror.
                s.flush();
            } catch (IOException e) {
                MirrorTool.LOG.log(Level.SEVERE, "Mirror failed for \"" + event.toURL() + "\": " + e);
            }
        }
    }

    @Override
    public final int getOrder() {
        return 200;
    }
}
