/*
 * Holds the protocol names and cipher suite names chosen for one connection attempt;
 * SSLSocketConfigurationGenerator builds one per attempt and passes null ciphers for its default
 * cipher choice. The arrays are stored and returned as given, without copying. equals and hashCode
 * compare array contents in order, so instances built from separate arrays with the same names are
 * equal, but the same names in another order are not.
 */
package com.proxy.ssl;

import java.util.Arrays;

public final class SslConfigSettings {

    private String[] enabledProtocols;
    private String[] enabledCiphers;

    private SslConfigSettings(final String[] enabledProtocols) {
        this(enabledProtocols, null);
    }

    public SslConfigSettings(final String[] enabledProtocols, final String[] enabledCiphers) {
        this.enabledProtocols = enabledProtocols;
        this.enabledCiphers = enabledCiphers;
    }

    public final String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    public final String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each part is written only when its array is non-null, so protocols {"TLSv1"} with null
        // ciphers gives "enabledProtocols = [TLSv1]", and both null gives an empty string.
        if (enabledProtocols != null) {
            sb.append("enabledProtocols = ");
            sb.append(Arrays.toString(enabledProtocols));
        }
        if (enabledCiphers != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("enabledCiphers = ");
            sb.append(Arrays.toString(enabledCiphers));
        }
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode gives 0 for a null array, which agrees with Arrays.equals treating two
        // null arrays as equal.
        result = prime * result + Arrays.hashCode(enabledProtocols);
        result = prime * result + Arrays.hashCode(enabledCiphers);
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SslConfigSettings other = (SslConfigSettings) obj;
        if (!Arrays.equals(enabledProtocols, other.enabledProtocols)) {
            return false;
        }
        if (!Arrays.equals(enabledCiphers, other.enabledCiphers)) {
            return false;
        }
        return true;
    }

}
