/*
 * Maps content types, transactions and session-tree nodes to icon names. Content types and
 * transactions are looked up in a properties table, loaded once from the classpath resource
 * /iconmap.properties. A content type is tried first without its parameters and then by its major
 * type. A transaction's icon follows its progress status. A finished transaction falls back from
 * the websocket and tunnel checks to the exact response code, then to the status class such as
 * 2xx, and then to the response MIME type. Host and validator nodes get fixed names chosen from
 * their flags.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.session.trees.OtherHostsNode;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.ProxyEventStatus;
import com.proxy.http.HttpUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MimeTypeRegistry {

    private final static Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.IconManager");

    /**
     * Shared table mapping lookup keys to icon names; it stays empty if loading throws
     * IOException, and every lookup then returns null.
     */
    private static Properties iconMap = new Properties();

    static {
        try {
            iconMap.load(MimeTypeRegistry.class.getResourceAsStream("/iconmap.properties"));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
        }
    }

    /**
     * Returns null for a null type or when neither lookup matches. For example, "text/html;
     * charset=UTF-8" is cut to "text/html", and if that key is absent, "text/" is tried.
     */
    public static String getIconName(String contentType) {
        if (contentType != null) {
            if (contentType.indexOf(";") != -1)
                contentType = contentType.substring(0, contentType.indexOf(";")).trim();

            String icon = iconMap.getProperty(contentType);

            if (icon == null) {
                // The slash is kept, so keys for major types must end in "/". A type with no slash
                // is looked up twice with the same key.
                if (contentType.indexOf("/") != -1)
                    contentType = contentType.substring(0, contentType.indexOf("/") + 1);
                icon = iconMap.getProperty(contentType);
            }

            return icon;
        } else return null;
    }

    /**
     * Request statuses up to the body still arriving show upload, a fully received request body
     * shows waiting, and a response in progress shows download.
     */
    public static String getIconName(Transaction transaction) {
        String icon = null;

        ProxyEventStatus status = transaction.getStatus();
        switch (status) {
            case BEFORE:
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
            case RECEIVED_REQUEST_HEADER:
            case RESOLVING:
            case CONNECTING:
            case CONNECTED:
            case RECEIVING_REQUEST_BODY:
                icon = iconMap.getProperty("upload");
                break;
            case RECEIVED_REQUEST_BODY:
                icon = iconMap.getProperty("waiting");
                break;
            case RECEIVED_RESPONSE_HEADER:
            case RECEIVING_RESPONSE_BODY:
                icon = iconMap.getProperty("download");
                break;
            case RECEIVED_RESPONSE_BODY:
            case COMPLETE:

                // Websocket is checked before tunnel. A tunnel whose protocol is https gets the
                // ssl icon, and any other tunnel gets the tunnel icon. Null flags count as false.
                if (Boolean.TRUE.equals(transaction.getWebSocket()))
                    icon = iconMap.getProperty("websocket");

                else if (Boolean.TRUE.equals(transaction.getTunnel())) {
                    if ("https".equals(transaction.getProtocol()))
                        icon = iconMap.getProperty("ssl");
                    else
                        icon = iconMap.getProperty("tunnel");
                } else {
                    // Without a response header, a finished plain transaction keeps a null icon
                    // here.
                    if (transaction.getResponseHeader() != null) {
                        int responseStatus = transaction.getResponseStatus();
                        // For example, status 404 tries key "404", then "4xx" (404 / 100 = 4 in
                        // integer division), then the icon for the response MIME type.
                        if ((icon = iconMap.getProperty(responseStatus + "")) == null)
                            if ((icon = iconMap.getProperty((responseStatus / 100) + "xx")) == null) {
                                final String mime = ContentTypeUtils.getMimeType(transaction.getResponseHeader(), false, transaction.getPath());
                                icon = getIconName(mime);
                            }
                    }
                }
                break;
            case EXCEPTION:
                icon = iconMap.getProperty("exception");
                break;
            case BLOCKED:
                icon = iconMap.getProperty("blocked");
                break;
            default:
                break;
        }

        // Catches the default branch and any lookup that found nothing, so a transaction carrying
        // an exception still gets the exception icon.
        if (icon == null && transaction.getException() != null)
            icon = iconMap.getProperty("exception");

        return icon;
    }

    /**
     * For schemes that HttpUtils treats as https, the checks run in order: wss, tunnelled HTTP/2,
     * tunnel alone, HTTP/2 alone, otherwise plain http. Among other schemes, http and ws get their
     * own names and everything else gets host-socket.
     */
    private static String getHostIconName(Host host) {
        if (HttpUtils.isHttpsScheme(host.getProtocol())) {
            if ("wss".equals(host.getProtocol())) {
                return "host-websocket";
            } else if (Boolean.TRUE.equals(host.getHttp2()) && Boolean.TRUE.equals(host.getTunnel())) {
                return "host-http2-secure";
            } else if (Boolean.TRUE.equals(host.getTunnel())) {
                return "host-secure";
            } else if (Boolean.TRUE.equals(host.getHttp2())) {
                return "host-http2";
            } else if (Boolean.FALSE.equals(host.getTunnel())) {
                return "host-http";
            }
            return "host-http";
        } else if ("http".equals(host.getProtocol())) {
            return "host-http";
        } else if ("ws".equals(host.getProtocol())) {
            return "host-websocket";
        } else return "host-socket";
    }

    /**
     * Dispatches on the node's runtime type, checking Transaction first. A null node or any
     * unlisted type returns null.
     */
    public static String getIconName(ModelNode node) {
        if (node instanceof Transaction) return getIconName((Transaction) node);
        else if (node instanceof EditableTransaction) return "edit";
        else if (node instanceof ValidatorTransaction) {
            final ValidatorTransaction t = ((ValidatorTransaction) node);
            // A validator result still running shows waiting, and a failed run shows unknown. A
            // completed run is valid, or exception when it has errors, or valid-warnings when it
            // is not valid but has zero errors.
            if (t.isComplete()) {
                if (!t.isFailed()) {
                    if (t.isValid())
                        return "valid";
                    else if (t.getErrorCount() > 0)
                        return "exception";
                    else return "valid-warnings";
                } else return "unknown";
            } else return "waiting";
        } else if (node instanceof Host) {
            final Host host = (Host) node;

            // Makes the same choice as getHostIconName and returns the name itself; the icon map
            // is not consulted.
            if (HttpUtils.isHttpsScheme(host.getProtocol())) {
                if ("wss".equals(host.getProtocol())) {
                    return "host-websocket";
                } else if (Boolean.TRUE.equals(host.getHttp2()) && Boolean.TRUE.equals(host.getTunnel())) {
                    return "host-http2-secure";
                } else if (Boolean.TRUE.equals(host.getTunnel())) {
                    return "host-secure";
                } else if (Boolean.TRUE.equals(host.getHttp2())) {
                    return "host-http2";
                } else if (Boolean.FALSE.equals(host.getTunnel())) {
                    return "host-http";
                }
                return "host-http";
            } else if ("http".equals(host.getProtocol())) {
                return "host-http";
            } else if ("ws".equals(host.getProtocol())) {
                return "host-websocket";
            } else return "host-socket";
        } else if (node instanceof OtherHostsNode)
            return "otherhosts";

        return null;
    }

}
