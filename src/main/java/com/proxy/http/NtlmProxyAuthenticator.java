/*
 * Computes the next NTLM or Negotiate proxy authentication message from a response's
 * Proxy-Authenticate values, using jcifs message types. A bare scheme yields a Type1 negotiation
 * message. A scheme with a token has the token Base64-decoded as a Type2 challenge, which is
 * answered with a Type3 message built from the proxy server's credentials. The remaining methods
 * test header values for these schemes.
 */
package com.proxy.http;

import com.xk72.amf.AmfConstants;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyServer;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.NtlmMessage;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

public final class NtlmProxyAuthenticator implements AmfConstants {
    private static String NTLM_SCHEME = "NTLM";
    private static String NEGOTIATE_SCHEME = "Negotiate";
    private static int negotiationIndex = 0;

    public static NtlmMessageHolder buildChallengeResponse(final Fields fields, final ProxyServer proxyServer) throws IOException {
        String auth = null, scheme = null;
        final String[] rawAuth;

        // With no Proxy-Authenticate values there is no NTLM step, so null is returned.
        if ((rawAuth = fields.getFieldValues("Proxy-Authenticate")) == null) {
            return null;
        }

        // The first value that is exactly a scheme name, or a scheme name followed by a space,
        // wins; matching is case-sensitive, so "NTLMx" is skipped and "NTLM abc" yields the token
        // "abc".
        for (final String s : rawAuth) {
            if (s.startsWith(NTLM_SCHEME)) {
                if (s.length() == 4) {
                    // "NTLM" only.
                    scheme = NTLM_SCHEME;
                    break;
                }
                if (s.indexOf(' ') == 4) {
                    scheme = NTLM_SCHEME;
                    auth = s.substring(5).trim();
                    break;
                }
            } else if (s.startsWith(NEGOTIATE_SCHEME)) {
                if (s.length() == 9) {
                    // "Negotiate" only.
                    scheme = NEGOTIATE_SCHEME;
                    break;
                }
                if (s.indexOf(' ') == 9) {
                    scheme = NEGOTIATE_SCHEME;
                    auth = s.substring(10).trim();
                    break;
                }
            }
        }

        if (scheme == null) {
            return null;
        }

        final NtlmMessage msg;

        if (auth != null) {
            // java.util.Base64 throws IllegalArgumentException for a malformed token.
            final byte[] negotiationMessage = Base64.getDecoder().decode(auth);
            msg = new Type2Message(negotiationMessage);
        } else {
            msg = null;
        }

        if (msg == null) {
            // This is a negotiation message.
            return new NtlmMessageHolder(new Type1Message(), scheme);
        }

        String user, password;

        String domain = proxyServer.getDomain();
        user = proxyServer.getUsername();
        password = proxyServer.getPassword();

        if (user != null && (domain == null || domain.trim().length() == 0)) {
            int ptr;
            if ((ptr = user.indexOf((byte) '\\')) == -1)
                ptr = user.indexOf((byte) '/');
            domain = ptr != -1 ? user.substring(0, ptr) : domain;
            user = ptr != -1 ? user.substring(ptr + 1) : user;
        }

        // Without a username no Type3 answer can be built.
        if (user == null) {
            return null;
        }

        return new NtlmMessageHolder(new Type3Message((Type2Message) msg, password, domain, user,
                Type3Message.getDefaultWorkstation(), 0), scheme);
    }

    public static boolean hasAuthorizationHeader(final Fields fields) {
        final String header;
        if ((header = fields.getField("Proxy-Authorization")) != null) {
            return isNtlmHeader(header);
        }
        return false;
    }

    private static boolean isNtlmHeader(final String header) {
        // A space is required after the scheme, so only values carrying a token match;
        // isNtlmPrefix also accepts a bare scheme.
        return header.startsWith(NTLM_SCHEME + ' ') || header.startsWith(NEGOTIATE_SCHEME + ' ');
    }

    private static boolean isNtlmPrefix(final String token) {
        return token.startsWith(NTLM_SCHEME) || token.startsWith(NEGOTIATE_SCHEME);
    }

    public static boolean containsNtlmHeader(final String[] headers) {
        for (final String header : headers) {
            if (isNtlmHeader(header)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looser than containsNtlmHeader: a bare "NTLM" or "Negotiate" value counts.
     */
    public static boolean containsNtlmToken(final String[] headers) {
        for (final String header : headers) {
            if (isNtlmPrefix(header)) {
                return true;
            }
        }
        return false;
    }
}
