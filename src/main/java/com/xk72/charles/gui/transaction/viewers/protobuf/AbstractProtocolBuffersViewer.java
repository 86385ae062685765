/*
 * Decides whether a request or response body holds protocol buffers, works out how to read it,
 * decodes it and passes the result to a subclass's createView. createViewer drives the flow:
 * getConfigFor reads the message type, descriptor URL, JSON and delimited settings, decodeMessage
 * chooses descriptors and parse attempts, and parseMessages reads the body. Settings come from the
 * Content-Type header unless setViewerConfig has supplied a config, in which case they come from
 * that config. Every failure is turned by createErrorView into a message panel with a Settings
 * button that opens a per-transaction override dialog. The descriptor registry and cache are
 * static, created lazily and shared by every viewer instance.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.TypeRegistry;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableRowDialogs;
import com.xk72.charles.gui.transaction.viewers.ConfigurableViewer;
import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorCache;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.protobuf.ProtobufDescriptors;
import com.xk72.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractProtocolBuffersViewer extends AbstractViewer implements ConfigurableViewer {

    /**
     * Created on the first getRegistry call and then shared by every instance of every subclass.
     */
    private static DescriptorRegistry registry;
    /**
     * Descriptor cache layered over the registry; decodeMessage loads descriptor files through it.
     */
    private static DescriptorCache typeRegistry;
    /**
     * Base MIME types that hasFlags compares exactly against the MIME type reported by
     * ViewerUtils.getMimeType.
     */
    private static String protobufMimeType = "application/x-protobuf";
    private static String protobufLegacyMimeType = "application/x-protobuffer";
    private static String googleProtobufMimeType = "application/x-google-protobuf";
    /**
     * When null, settings are read from the Content-Type header; when set, they come from this
     * config, and resolveLocation reports a mapping or a per-transaction override.
     */
    private ViewerContentTypeConfig viewerConfig;

    public static DescriptorRegistry getRegistry() {
        // Lazy creation with a plain null check, so the registry is only built once a viewer asks
        // for it.
        if (registry == null) {
            registry = new DefaultDescriptorRegistry();
        }

        return registry;
    }

    public static DescriptorCache getTypeRegistry() {
        // Calls getRegistry, so the first call here also creates the registry if needed.
        if (typeRegistry == null) {
            typeRegistry = new DescriptorCache(getRegistry());
        }

        return typeRegistry;
    }

    @Override
    public final ViewerContentType getContentType() {
        return ViewerContentType.PROTOBUF;
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flag) {
        // Two tests: first a JSON Content-Type that names a message type, then an exact match of
        // the MIME type against the three binary protobuf types.
        String contentType = ContentTypeUtils.normalize(getContentTypeHeader(transaction, flag));
        if (isProtobufContentType(contentType)) {
            return true;
        }

        contentType = ViewerUtils.getMimeType(transaction, flag);
        if (contentType != null && (contentType.equals(protobufMimeType) || contentType.equals(googleProtobufMimeType) || contentType.equals(protobufLegacyMimeType))) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only for JSON base types, and then only for application/json+protobuf or when a
     * type_url or messageType parameter is present. For example, "application/json;
     * messageType=pkg.Msg" gives true and plain "application/json" gives false. An unparseable
     * header gives false instead of throwing.
     */
    private static boolean isProtobufContentType(String contentType) {
        if (contentType == null) {
            return false;
        }

        try {
            MimeType mimeType = new MimeType(contentType);
            if (!ContentTypeUtils.isJson(mimeType.getBaseType())) {
                return false;
            }

            // Reached only if ContentTypeUtils.isJson accepts this base type, since the check
            // above returns first.
            if ("application/json+protobuf".equals(mimeType.getBaseType())) {
                return true;
            }

            return mimeType.getParameter("type_url") != null || mimeType.getParameter("messageType") != null;
        } catch (MimeTypeParseException ex) {
            return false;
        }
    }

    @Override
    public final void setViewerConfig(ViewerContentTypeConfig viewerConfig) {
        this.viewerConfig = viewerConfig;
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int flag) {
        ProtobufViewState config = null;
        try {
            config = getConfigFor(transaction, flag);
            TypeResolver result = decodeMessage(transaction, flag, config);
            ViewerComponent messagesViewerComponent = createView(result, transaction);

            Component configComponent = null;
            // A result that carries an error was decoded with the fallback message type after an
            // earlier failure, so the error banner sits above the decoded view; without an error,
            // a per-transaction override gets a notice instead.
            if (result.getError() != null) {
                configComponent = createErrorView(transaction, flag, config, result.getError()).getPrimary();
            } else if (config.getLocation() == ConfigLocation.VIEW_AS_TYPE) {
                // Bit 1 of flag marks the request side; the same test is used throughout this
                // class.
                configComponent = createMessageView(transaction, flag, config, "Viewer settings have been customised for this " + ((flag & 1) != 0 ? "request" : "response") + ".").getPrimary();
            }

            if (configComponent == null) {
                return messagesViewerComponent;
            }

            // The banner goes in the third slot of the component, after the decoded view's primary
            // and secondary parts.
            return new ViewerComponent(messagesViewerComponent.getPrimary(), messagesViewerComponent.getSecondary(), configComponent);
        } catch (Exception e) {
            // Any failure replaces the decoded view entirely: an explanation panel becomes the
            // primary component and the error banner with its Settings button goes in the third
            // slot.
            ViewerComponent errorComponent = createErrorView(transaction, flag, config, e);

            JPanel settingsPanel = new JPanel();
            settingsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
            settingsPanel.setOpaque(false);

            // a JSON document can't be parsed without the right message type
            if (config != null && config.isJson()) {
                settingsPanel.add(FormUtils.createWrappedTextArea("We cannot parse JSON encoded messages to protobuf (even partially) without the correct message type.", 640));
            }

            return new ViewerComponent(settingsPanel, null, errorComponent.getPrimary());
        }
    }

    protected abstract ViewerComponent createView(TypeResolver result, Transaction transaction);

    /**
     * Example: the header parameter type_url=type.googleapis.com/pkg.Msg gives descriptorUrl
     * "type.googleapis.com" and messageType "pkg.Msg", and decodeMessage then treats that URL as
     * missing. A type_url without a slash is used whole as the message type. With a viewerConfig
     * the descriptor URL is always null, so only the default descriptors are used. A
     * MimeTypeParseException propagates to the caller.
     */
    protected final ProtobufViewState getConfigFor(Transaction transaction, int flag) throws MimeTypeParseException {
        boolean json;
        String descriptorUrl;
        String messageType;
        Boolean delimited;

        if (viewerConfig == null) {
            String contentType = ContentTypeUtils.normalize(getContentTypeHeader(transaction, flag));
            MimeType mimeType = new MimeType(contentType);

            json = ContentTypeUtils.isJson(mimeType.getBaseType());

            String typeUrl = mimeType.getParameter("type_url");
            if (typeUrl != null) {
                int ix = typeUrl.lastIndexOf('/');
                if (ix < 0) {
                    descriptorUrl = null;
                    messageType = typeUrl;
                } else {
                    descriptorUrl = typeUrl.substring(0, ix);
                    messageType = typeUrl.substring(ix + 1);
                }
            } else {
                descriptorUrl = mimeType.getParameter("desc");
                messageType = mimeType.getParameter("messageType");
            }

            // JSON bodies are never delimited. For binary bodies, Boolean.valueOf makes only
            // "true" (in any case) true; an absent parameter leaves null, which tells
            // decodeMessage to try both framings.
            if (json) {
                delimited = false;
            } else {
                delimited = mimeType.getParameter("delimited") == null ? null : Boolean.valueOf(mimeType.getParameter("delimited"));
            }
        } else {
            descriptorUrl = null;
            messageType = viewerConfig.getProtobufMessageType();
            json = viewerConfig.isJson();
            delimited = viewerConfig.isProtobufDelimited();
        }

        return new ProtobufViewState(resolveLocation(transaction, flag), json, descriptorUrl, messageType, delimited);
    }

    @SneakyThrows
    protected final TypeResolver decodeMessage(Transaction transaction, int flag, ProtobufViewState config) {
        DescriptorCache cache = AbstractProtocolBuffersViewer.getTypeRegistry();
        Exception descriptorException = null;
        ProtobufDescriptors descriptors;

        try {
            String descriptorUrl = config.getDescriptorUrl();
            // A blank URL or the bare type.googleapis.com host counts as no descriptor, so the
            // default descriptors are used and no error is recorded.
            if (descriptorUrl == null || descriptorUrl.isEmpty() || descriptorUrl.equals("type.googleapis.com")) {
                throw new DescriptorMissingException();
            }

            ProtobufConfiguration protobufConfig = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
            boolean cacheDescriptors = protobufConfig.isCacheDescriptors();
            long heuristicTTL = protobufConfig.getHeuristicTTL();
            // The default descriptors are passed as the base, together with the caching flag and
            // heuristic TTL from the application's protobuf configuration.
            descriptors = cache.loadDescriptors(cache.getDefaultDescriptors(), cacheDescriptors, heuristicTTL, descriptorUrl);
        } catch (DescriptorMissingException ex) {
            descriptors = cache.getDefaultDescriptors();
        } catch (Exception ex) {
            // if we have errors loading the descriptor file we can still attempt to parse the
            // message with the default descriptors, but we need the exception thrown at
            // the end in case we can't parse it
            descriptors = cache.getDefaultDescriptors();
            descriptorException = ex;
        }

        String messageType = config.getMessageType();
        boolean json = config.isJson();
        Boolean delimited = config.getDelimited();

        try {
            if (messageType == null || messageType.isEmpty()) {
                // A missing message type goes straight to the outer catch, which retries with the
                // fallback type.
                throw new MessageTypeMissingException();
            }
            MessageType messageTypeDescriptor = descriptors.findMessageType(messageType);
            // first try and use the specified value for delimited, but if unspecified then try
            // non-delimited first, and fallback to delimited if that fails
            if (delimited != null) {
                return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, delimited, descriptorException);
            }
            try {
                return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, false, descriptorException);
            } catch (Exception ex) {
                if (descriptorException == null) {
                    descriptorException = ex;
                }
                return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, true, descriptorException);
            }
        } catch (Exception ex) {
            // keep the first error and fall back to the default message type
            if (descriptorException == null) {
                descriptorException = ex;
            }

            try {
                // Passing null to findMessageType on the default descriptors yields the fallback
                // type, while the chosen descriptors are still passed on to parseMessages.
                MessageType messageTypeDescriptor = cache.getDefaultDescriptors().findMessageType(null);
                // first try and use the specified value for delimited, but if unspecified then try
                // non-delimited first, and fallback to delimited if that fails
                if (delimited != null) {
                    return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, delimited, descriptorException);
                } else {
                    try {
                        return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, false, descriptorException);
                    } catch (Exception ex2) {
                        // A failure of the non-delimited fallback attempt is not recorded, because
                        // descriptorException already holds the earlier cause.
                        return parseMessages(transaction, flag, descriptors, messageTypeDescriptor, json, true, descriptorException);
                    }
                }
            } catch (Exception ex3) {
                // If the fallback also fails, the first recorded error is thrown instead of the
                // fallback's own, so the view explains the original cause. It is non-null here
                // because the catch above sets it when empty.
                throw descriptorException;
            }
        }
    }

    /**
     * Applies the same blank and type.googleapis.com check as decodeMessage, but asks the cache
     * for descriptors without a default base.
     */
    private static ProtobufDescriptors loadDescriptor(String descriptorUrl, DescriptorCache cache) throws DescriptorMissingException {
        if (descriptorUrl == null || descriptorUrl.isEmpty() || descriptorUrl.equals("type.googleapis.com")) {
            throw new DescriptorMissingException();
        }

        ProtobufConfiguration config = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
        boolean cacheDescriptors = config.isCacheDescriptors();
        long heuristicTTL = config.getHeuristicTTL();

        return cache.getDescriptors(cacheDescriptors, heuristicTTL, descriptorUrl);
    }

    @SneakyThrows
    private TypeResolver parseMessages(Transaction transaction, int flag, ProtobufDescriptors descriptors, MessageType messageTypeDescriptor, boolean json, boolean delimited, Exception descriptorException) {
        List messages;

        if (json) {
            if (delimited) {
                throw new IllegalArgumentException();
            } else {
                try (Reader reader = new StringReader(getBodyText(transaction, flag))) {
                    // The type registry is built from every message type in the descriptors so
                    // that JSON holding Any values can be resolved.
                    messages = Collections.singletonList(messageTypeDescriptor.parseJson(buildTypeRegistry(descriptors), reader));
                }
            }
        } else {
            try (InputStream inputStream = getBodyStream(transaction, flag)) {
                messages = messageTypeDescriptor.parse(inputStream, delimited);
            }
        }

        // The stored error is kept only when the fallback message type was used. For example, if
        // the descriptor file failed to load but the named type was found in the default
        // descriptors, no error is shown.
        return new TypeResolver(descriptors, messageTypeDescriptor.getTypeInfo(), messageTypeDescriptor.getDescriptor(), delimited, json, messages, messageTypeDescriptor.isFallback() ? descriptorException : null);
    }

    /**
     * Branch order matters: InvalidProtocolBufferException is an IOException, so it is matched
     * before the general IOException branch, and only an IllegalArgumentException with the exact
     * "URI is not absolute" message gets the URL advice. Any other exception is shown through its
     * toString.
     */
    private ViewerComponent createErrorView(Transaction transaction, int flag, ProtobufViewState config, Throwable t) {
        if (t instanceof DescriptorMissingException) {
            return createMessageView(transaction, flag, config, "No descriptor specified");
        } else if (t instanceof MimeTypeParseException) {
            return createMessageView(transaction, flag, config, "Error parsing Content-Type header: " + t.getMessage());
        } else if (t instanceof URISyntaxException) {
            return createMessageView(transaction, flag, config, "Invalid descriptor URL '" + config.getDescriptorUrl() + "': " + t.getMessage());
        } else if (t instanceof IllegalArgumentException && "URI is not absolute".equals(t.getMessage())) {
            return createMessageView(transaction, flag, config, "Invalid descriptor URL '" + config.getDescriptorUrl() + "', it must start with a valid protocol (usually 'http:' or 'https:')");
        } else if (t instanceof DescriptorValidationException) {
            return createMessageView(transaction, flag, config, "Error parsing the descriptor file retrieved from '" + config.getDescriptorUrl() + "': " + t.getMessage());
        } else if (t instanceof MessageTypeMissingException) {
            return createMessageView(transaction, flag, config, "No message type specified.");
        } else if (t instanceof InvalidProtocolBufferException) {
            return createMessageView(transaction, flag, config, "Error parsing message: " + t.getMessage() + "  Check the correct message type has been specified.");
        } else if (t instanceof NoSuchMessageTypeException) {
            // The phrase about the descriptor file is added only when a descriptor URL was given.
            return createMessageView(transaction, flag, config, "The specified message type (" + ((NoSuchMessageTypeException) t).getMessageType() + ") could not be found in " + (StringUtils.isEmpty(config.getDescriptorUrl()) ? "" : "the specified descriptor file or ") + "the descriptor registry.");
        } else if (t instanceof IOException) {
            return createMessageView(transaction, flag, config, "IO exception retrieving the descriptor file from '" + config.getDescriptorUrl() + "': " + t.getMessage());
        } else {
            return createMessageView(transaction, flag, config, "Failed to parse data (" + t + ")");
        }
    }

    /**
     * No viewerConfig gives HEADER. With a viewerConfig, a per-side override property stored on
     * the transaction gives VIEW_AS_TYPE; otherwise the result is VIEWER_MAPPING.
     */
    private ConfigLocation resolveLocation(Transaction transaction, int flag) {
        if (viewerConfig == null) {
            return ConfigLocation.HEADER;
        } else if (getViewerConfig(transaction, flag) != null) {
            return ConfigLocation.VIEW_AS_TYPE;
        } else {
            return ConfigLocation.VIEWER_MAPPING;
        }
    }

    /**
     * Builds a banner with the message and a Settings button, followed by a separator. The
     * button's dialog is prefilled from config; a null config gives empty fields with JSON off.
     */
    private ViewerComponent createMessageView(Transaction transaction, int flag, ProtobufViewState config, String message) {
        JPanel settingsPanel = new JPanel();
        settingsPanel.setOpaque(false);
        // Insets of 5 and 6 pixels; the text column fills and grows while the button column keeps
        // its natural width.
        settingsPanel.setLayout(new MigLayout("ins 5 6 5 6", "[fill,grow][]"));
        settingsPanel.add(FormUtils.createWrappedTextArea(message, 200));

        settingsPanel.add(new JButton(new ProtobufResolverListener("Settings", this, transaction, flag) {
            @Override
            public void actionPerformed(ActionEvent event) {
                JPanel panel = new JPanel(FormUtils.createLabelFormLayout("hidemode 3"));
                ProtobufOptionsPanel typeSettingsPanel = new ProtobufOptionsPanel();
                typeSettingsPanel.setMessageType(config == null ? null : config.getMessageType());
                typeSettingsPanel.setDelimited(config == null ? null : config.getDelimited());
                typeSettingsPanel.setJsonSelected(config == null ? false : config.isJson());
                typeSettingsPanel.addToPanel(panel);
                panel.add(FormUtils.createTextArea(describeSettings()), "span,left,growx");
                // ViewAsProtobufListener receives this action and the options panel, so the chosen
                // settings apply to this transaction and side.
                TableRowDialogs.showDialog("View Settings", panel, new ViewAsProtobufListener(this, typeSettingsPanel), CharlesFrame.getMainFrame());
            }

            private String describeSettings() {
                boolean request = (flag & 1) != 0;

                String requestResponse = request ? "request" : "response";
                String toFrom = request ? "to" : "from";

                // The wording switches between request and response using the same bit 1 test as
                // elsewhere.
                return "This dialog changes the settings for viewing this " + requestResponse + ".  To change the default view settings for all " + requestResponse + "s "+ toFrom +" this location please configure a Viewer Mapping.";
            }
        }), "wmin button");

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(settingsPanel, BorderLayout.CENTER);
        panel.add(new JSeparator(), BorderLayout.SOUTH);
        // Leaves 2 pixels below the separator.
        panel.setBorder(new EmptyBorder(0, 0, 2, 0));

        return new ViewerComponent(panel);
    }

    /**
     * The raw Content-Type header of the request or response, or null when there is none.
     */
    private static String getContentTypeHeader(Transaction transaction, int flag) {
        return ContentTypeUtils.getContentType(getHeaders(transaction, flag));
    }

    /**
     * Reads the per-transaction override for one side; bit 1 of flag picks the request property
     * key, otherwise the response key.
     */
    private static ViewerContentTypeConfig getViewerConfig(Transaction transaction, int flag) {
        if ((flag & 1) != 0) {
            return (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        } else {
            return (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
        }
    }

    /**
     * Stores an override under the same keys that getViewerConfig reads, which makes
     * resolveLocation report VIEW_AS_TYPE.
     */
    static void setViewerConfigFor(Transaction transaction, int flag, ViewerContentTypeConfig viewerConfig) {
        if ((flag & 1) != 0) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", viewerConfig, true);
        } else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", viewerConfig, true);
        }
    }

    @SneakyThrows
    protected final String printJson(ProtobufDescriptors descriptors, Message message) {
        return JsonFormat.printer().usingTypeRegistry(buildTypeRegistry(descriptors)).print(message);
    }

    /**
     * Builds a new registry on every call from all message types in the given descriptors.
     */
    private static TypeRegistry buildTypeRegistry(ProtobufDescriptors descriptors) {
        TypeRegistry.Builder typeRegistryBuilder = TypeRegistry.newBuilder();
        for (Descriptor descriptor : descriptors.getMessageTypes()) {
            typeRegistryBuilder.add(descriptor);
        }
        return typeRegistryBuilder.build();
    }

    /**
     * Action that opens the view settings of one transaction side; ViewAsProtobufListener stores
     * the chosen settings through it.
     */
    abstract static class ProtobufResolverListener extends AbstractAction {

        final AbstractProtocolBuffersViewer viewer;
        final Transaction transaction;
        /**
         * Holds the flag given to the constructor; bit 1 marks the request side.
         */
        final int mode;

        ProtobufResolverListener(String name, AbstractProtocolBuffersViewer viewer, Transaction transaction, int mode) {
            super(name);
            this.viewer = viewer;
            this.transaction = transaction;
            this.mode = mode;
        }
    }

    /**
     * Where the settings for a view came from: the Content-Type header, a viewer mapping, or a
     * per-transaction "view as" override.
     */
    public enum ConfigLocation {
        HEADER,
        VIEWER_MAPPING,
        VIEW_AS_TYPE
    }

    /** Thrown when no descriptor URL is configured. */
    static class DescriptorMissingException extends Exception {
    }

    /** Thrown when no message type is configured. */
    static class MessageTypeMissingException extends Exception {
    }

}
