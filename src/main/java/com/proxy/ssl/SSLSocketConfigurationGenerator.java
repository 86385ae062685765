package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpMessageInfo;
import com.xk72.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Chooses the SSL protocols and cipher suites for successive attempts to connect to a server:
 * first the configuration offered by the client, then a configuration remembered for the host,
 * and then generated combinations of protocol groups and cipher choices.
 */
public class SSLSocketConfigurationGenerator {

    private static final Logger LOGGER = Logger.getLogger(SSLSocketConfigurationGenerator.class.getName());

    /**
     * Put first in the enabled protocols when a generated configuration asks for it, and only that
     * is looked up in the context's protocols.
     */
    private static final String SSL_V2_HELLO = "SSLv2Hello";

    /** Protocol options. */
    static String[][] PROTOCOL_GROUPS = new String[][] {
            new String[] { "TLSv1.2", "TLSv1.1" },
            new String[] { "TLSv1" },
            new String[] { "SSLv3" },
    };

    /** All of the ciphers we are able to support. */
    private static final String[] SUPPORTED_CIPHERS;

    /**
     * True if the SSL context lists "SSLv2Hello" among its supported protocols.
     */
    static final boolean supportsSslV2Hello;

    /**
     * Copy-on-write map of host configurations; the whole map is replaced when a host is added.
     */
    private static volatile Map<String, HostConfig> hostConfigs = Collections.emptyMap();

    static {
        try {
            final SSLContext context = SSLContextFactory.createContext();
            // These are the suites the context supports, not just the ones it enables by default.
            final String[] cipherSuites = context.getSupportedSSLParameters().getCipherSuites();
            final List<String> filtered = new ArrayList<>();
            for (final String cipher : cipherSuites) {
                // Leave out NULL, anonymous, export-grade and DES cipher suites.
                if (cipher.contains("_WITH_NULL_")
                        || cipher.contains("_DH_anon_")
                        || cipher.contains("_ECDH_anon_")
                        || cipher.contains("_RC4_40_")
                        || cipher.contains("_DES40_CBC_")
                        || cipher.contains("_DES_CBC_40_")
                        || cipher.contains("_DES_CBC_")) {
                    continue;
                }
                filtered.add(cipher);
            }
            // Keeps the context's order, minus the rejected suites. This array is handed to
            // settings without a copy.
            SUPPORTED_CIPHERS = filtered.toArray(new String[filtered.size()]);
            // Records whether the context knows SSLv2Hello. createSnooper adds it whenever a
            // configuration asks, whatever this says.
            supportsSslV2Hello = CollectionUtil.contains(context.getSupportedSSLParameters().getProtocols(), SSL_V2_HELLO);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Initialised possible SSL/TLS ciphers: " + Arrays.toString(SUPPORTED_CIPHERS));
            }
        } catch (Exception e) {
            // Wrapping makes class initialization fail, so every later use of this class fails
            // too.
            throw new RuntimeException(e);
        }
    }

    /** Which cipher suites to enable: the client's, the defaults, or all supported ones. */
    public enum CipherChoice {
        /** Specify client-supported ciphers only. */
        CLIENT,
        /** A default set of cipher suites is used (no specific list is set). */
        DEFAULT,
        /** All cipher suites in the supported list are enabled. */
        ALL

    }

    /** The state of this SSLSocketConfigurationGenerator. */
    private enum State {

        /** Client mode -- we will attempt to try precisely what the client has asked for... */
        CLIENT,

        /** Use a remembered configuration. */
        REMEMBERED,

        /** Explore configurations. */
        GENERATED,

        /** All configurations have been tried. */
        COMPLETE

    }

    /** The current config state. */
    private SnooperConfig currentConfig = new SnooperConfig(0, 0, false);

    /** The configuration used by the most recent generated attempt. */
    private SnooperConfig rememberedConfig = null;

    /** The request we're trying. */
    private final HttpMessageInfo request;

    /** The state of this generator. */
    private State state = State.CLIENT;

    /** All supported ciphers that the client specified. */
    private String[] clientCipherSuites = null;

    /**
     * Return only the ciphers that are not NULL, anonymous, export-grade or DES cipher suites.
     *
     * @param ciphers the cipher suite names
     * @return the acceptable cipher suite names
     */
    private static String[] filterCiphers(final String[] ciphers) {
        // Keeps the input order. An empty input gives an empty array.
        final List<String> filtered = new ArrayList<>();
        for (final String cipher : ciphers) {
            if (isAcceptableCipher(cipher)) {
                filtered.add(cipher);
            }
        }
        return filtered.toArray(new String[filtered.size()]);
    }

    /**
     * Check whether a cipher suite is not a NULL, anonymous, export-grade or DES cipher suite.
     *
     * @param cipher the cipher suite name
     * @return true if the cipher suite is acceptable
     */
    private static boolean isAcceptableCipher(final String cipher) {
        // Plain case-sensitive substring tests on the suite name.
        if (cipher.contains("_WITH_NULL_")) {
            return false;
        }
        if (cipher.contains("_DH_anon_") || cipher.contains("_ECDH_anon_")) {
            return false;
        }
        if (cipher.contains("_RC4_40_") || cipher.contains("_DES40_CBC_") || cipher.contains("_DES_CBC_40_")) {
            return false;
        }
        return !cipher.contains("_DES_CBC_");
    }

    /**
     * Initialize an SSLSocketConfigurationGenerator for a request.
     *
     * @param request the request we're trying
     */
    public SSLSocketConfigurationGenerator(final HttpMessageInfo request) {
        this.request = request;
    }

    /**
     * Return the SslConfigSettings for the next server connection attempt.
     *
     * @param event the associated event
     * @return the snooper for the next attempt, or null if no configurations are left to try
     */
    final SslConfigSettings nextSnooper(final ProxyEvent event) {
        // Once complete, every later call returns null.
        if (state == State.COMPLETE) {
            // All configurations have been tried.
            return null;
        }
        // Configuration recorded for this host by earlier connections, if any.
        final HostConfig hostConfig = hostConfigs.get(event.getHost());
        // First try the protocol and the cipher suites offered by the client.
        if (state == State.CLIENT) {
            // Without a parsed start line or client cipher list, the client step is skipped and
            // the remembered step is tried in this same call.
            if (request.getStartLine() != null && request.getCipherSuites() != null) {
                // Use just the same protocol as the client.
                final String protocol = request.getStartLine().getName();
                // Get the cipher suites that we can support.
                final List<String> supportedClientCiphers = getSupportedClientCiphers(request);
                if (supportedClientCiphers.isEmpty()) {
                    // Nothing to try with the client's cipher suites.
                    LOGGER.warning("We cannot support any of the cipher suites listed by the client.");
                } else {
                    // Kept for the CLIENT cipher choice of generated configurations. It stays null
                    // when the client listed nothing usable, and createSnooper then skips that
                    // choice.
                    clientCipherSuites = supportedClientCiphers.toArray(new String[supportedClientCiphers.size()]);
                    final SslConfigSettings clientSnooper = new SslConfigSettings(new String[] { protocol }, clientCipherSuites);
                    // A client configuration already recorded as failed for this host is skipped,
                    // and the remembered step is tried in this call.
                    if (hostConfig == null || !hostConfig.hasFailed(clientSnooper)) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("Using client configuration to connect to host " + event.getHost());
                        }
                        // The state stays CLIENT. Only recordFailure moves on, so calling again
                        // without it returns equal settings.
                        return clientSnooper;
                    }
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Skipping client configuration that previously failed to connect to host " + event.getHost());
                    }
                }
            }
            // Move on to the remembered configuration.
            state = State.REMEMBERED;
        }

        if (state == State.REMEMBERED) {
            // Use the configuration remembered for this host.
            if (hostConfig != null) {
                final SnooperConfig remembered = hostConfig.getRemembered();
                if (remembered != null) {
                    // Null when the remembered configuration uses the CLIENT choice and the client
                    // offered no usable suites.
                    final SslConfigSettings snooper = createSnooper(remembered);
                    if (snooper != null) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("Using remembered configuration for host " + event.getHost() + ": " + remembered);
                        }
                        // The state stays REMEMBERED until recordFailure moves it on.
                        return snooper;
                    }
                }
            }
            // Falls through to generation in the same call.
            state = State.GENERATED;
        }

        // Go through the generated configurations in order.
        if (state == State.GENERATED) {
            // Created once and reused. rememberConfig reads it only after generation has started.
            if (rememberedConfig == null) {
                rememberedConfig = new SnooperConfig(0, 0, false);
            }
            // Configurations that give no snooper are skipped until one does or the list ends.
            while (state != State.COMPLETE) {
                // Get a snooper matching our current configuration.
                final SslConfigSettings snooper = createSnooper(currentConfig);
                // Keep a copy of the configuration this attempt uses.
                rememberedConfig.choiceIndex = currentConfig.choiceIndex;
                rememberedConfig.groupIndex = currentConfig.groupIndex;
                rememberedConfig.includeSslV2Hello = currentConfig.includeSslV2Hello;
                // Advance to the next configuration.
                SnooperConfig.advance(currentConfig);
                // Check whether we reached the end.
                if (currentConfig.choiceIndex == CipherChoice.values().length) {
                    state = State.COMPLETE;
                }
                // Return the created snooper, if it was created.
                if (snooper != null) {
                    // Even when the state has just become COMPLETE, this last snooper is still
                    // returned. The next call returns null.
                    return snooper;
                }
            }
        }

        // No configurations are left to try.
        return null;
    }

    /**
     * Check whether this SSLSocketConfigurationGenerator is already complete.
     *
     * @return true if the generator is complete (all possibilities exhausted)
     */
    private boolean isComplete() {
        if (state == State.COMPLETE) {
            return true;
        }
        return false;
    }

    /**
     * Create the SslConfigSettings for a SnooperConfig.
     *
     * @param config the configuration state
     * @return the SslConfigSettings for the configuration, or null if it needs the client's cipher suites and there are none
     */
    private SslConfigSettings createSnooper(final SnooperConfig config) {
        // groupIndex must be within PROTOCOL_GROUPS and choiceIndex within CipherChoice.values(),
        // or the array lookups throw.
        final String[] protocolNames = PROTOCOL_GROUPS[config.groupIndex];
        // Put the "SSLv2Hello" protocol first, if the configuration asks for it.
        final String[] enabledProtocols;
        if (config.includeSslV2Hello) {
            enabledProtocols = new String[protocolNames.length + 1];
            // For example, group {"TLSv1"} becomes {"SSLv2Hello", "TLSv1"}.
            enabledProtocols[0] = SSL_V2_HELLO;
            System.arraycopy(protocolNames, 0, enabledProtocols, 1, protocolNames.length);
        } else {
            // The group's own array is shared with the settings, so their protocol arrays must not
            // be changed.
            enabledProtocols = protocolNames;
        }
        final CipherChoice choice = CipherChoice.values()[config.choiceIndex];
        final String[] enabledCiphers; // null leaves the default cipher suites
        switch (choice) {
            case ALL: // all ciphers we could possibly support
                enabledCiphers = SUPPORTED_CIPHERS;
                break;
            case CLIENT: // client's choices
                if (clientCipherSuites == null) {
                    // No supported client cipher suites are known, so this choice cannot be used.
                    return null;
                }
                enabledCiphers = clientCipherSuites;
                break;
            case DEFAULT: // default ciphers
                enabledCiphers = null;
                break;
            // Reached only if a CipherChoice constant has no case above.
            default:
                throw new IllegalStateException("Unsupported cipher choice " + choice);
        }
        return new SslConfigSettings(enabledProtocols, enabledCiphers);
    }

    /**
     * Get the cipher suites supported both by us and the client.
     *
     * @param request the request carrying the client's cipher suites
     * @return the subset of supported ciphers specified by a client, or an empty list
     */
    private static List<String> getSupportedClientCiphers(final HttpMessageInfo request) {
        final List<String> supportedClientCiphers = new ArrayList<>();
        // Keeps the client's order and any duplicates it listed.
        for (final CipherSuite suite : request.getCipherSuites()) {
            // Matched by Java name with a linear search of the supported list.
            if (CollectionUtil.contains(SUPPORTED_CIPHERS, suite.getJavaName())) {
                supportedClientCiphers.add(suite.getJavaName());
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Client specified a cipher suite we cannot support: " + suite);
                }
            }
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            // For example, 20 offered and 15 kept gives 5/20.
            final int numNotSupported = request.getCipherSuites().length - supportedClientCiphers.size();
            if (numNotSupported > 0) {
                LOGGER.fine("The client specified " + numNotSupported + "/" + request.getCipherSuites().length + " cipher suites we cannot support.");
            }
        }
        return supportedClientCiphers;
    }

    /**
     * Record that the given snooper failed to connect to the event's host, so nextSnooper skips it for that host,
     * and move on from the client or remembered state. Leaving the remembered state clears the host's remembered
     * configuration.
     *
     * @param event the associated event
     * @param snooper the snooper whose connection attempt failed
     */
    public final void recordFailure(final ProxyEvent event, final SslConfigSettings snooper) {
        final HostConfig hostConfig = getHostConfig(event.getHost());
        hostConfig.recordFailure(snooper);
        // In the generated or complete state, only the failure is recorded and the state does not
        // change.
        if (state == State.CLIENT) {
            // The client configuration has been tried; move on to the remembered one.
            state = State.REMEMBERED;
        } else if (state == State.REMEMBERED) {
            state = State.GENERATED;
            // Clears the host's remembered configuration so later generators for this host do not
            // start with it.
            hostConfig.setRemembered(null);
        }
    }

    /**
     * Copy the configuration of the most recent generated attempt to the remembered configuration for this host.
     *
     * @param event the associated event
     */
    public final void rememberConfig(final ProxyEvent event) {
        // Nothing is stored for client or remembered attempts, which only have settings for a
        // generated attempt.
        if (state == State.GENERATED || state == State.COMPLETE) {
            final HostConfig hostConfig = getHostConfig(event.getHost());
            // A new copy, because nextSnooper overwrites rememberedConfig on every generated
            // attempt.
            hostConfig.setRemembered(new SnooperConfig(rememberedConfig.choiceIndex, rememberedConfig.groupIndex, rememberedConfig.includeSslV2Hello));
        }
    }

    /**
     * Return the configuration assigned to a host, creating one at need.
     *
     * @param host the host name
     * @return a HostConfig instance assigned to the specified host
     */
    private static HostConfig getHostConfig(final String host) {
        HostConfig hostConfig;
        // Lock-free read of the volatile map, which is never changed after it is published.
        if ((hostConfig = hostConfigs.get(host)) == null) { // Fast path without locking
            synchronized (SSLSocketConfigurationGenerator.class) {
                // Another thread may have added the host since the unlocked read.
                if (!hostConfigs.containsKey(host)) { // Check again
                    // Copy on write: readers never see a map that is still being changed.
                    final Map<String, HostConfig> copy = new HashMap<>(hostConfigs);
                    copy.put(host, new HostConfig());
                    // The volatile write publishes the complete new map.
                    hostConfigs = copy;
                }
                // Read again under the lock, so the caller gets the instance stored for the host
                // even if another thread added it.
                hostConfig = hostConfigs.get(host);
            }
        }
        return hostConfig;
    }

}
