package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Parses the values of the Authorization and Proxy-Authorization headers (credentials) and of the
 * WWW-Authenticate and Proxy-Authenticate headers (challenges), and writes them back after they
 * were edited. Both take the form of RFC 7235: a scheme, then either a token68 such as Basic's
 * base64 text or comma-separated name=value parameters whose values may be quoted.
 */
public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    /**
     * A parsed header value: the scheme and what follows it.
     */
    public abstract static class AuthenticationHeader {
        private final String scheme;

        AuthenticationHeader(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }
    }

    public abstract static class Challenge extends AuthenticationHeader {
        Challenge(String scheme) {
            super(scheme);
        }
    }

    public abstract static class Authorization extends AuthenticationHeader {
        Authorization(String scheme) {
            super(scheme);
        }
    }

    /**
     * The data after the scheme, read as parameters where it has that form. Without parameters,
     * or when they could not all be read, the raw data in value is what gets written back.
     */
    private static class GenericData {
        String value;
        List<NameValue> parameters;
        ParseException parseException;
    }

    public static class GenericChallenge extends Challenge {
        private final GenericData data;

        GenericChallenge(String scheme, GenericData data) {
            super(scheme);
            this.data = data;
        }

        public String getValue() {
            return data.value;
        }

        public void setValue(String value) {
            data.value = value;
        }

        /**
         * The parameters in order, or null if the data is a token68 rather than parameters.
         */
        public List<NameValue> getParameters() {
            return data.parameters;
        }

        /**
         * Why reading the parameters stopped early, or null; getParameters holds those read before.
         */
        public ParseException getParseException() {
            return data.parseException;
        }
    }

    public static class GenericAuthorization extends Authorization {
        private final GenericData data;

        GenericAuthorization(String scheme, GenericData data) {
            super(scheme);
            this.data = data;
        }

        public String getValue() {
            return data.value;
        }

        public void setValue(String value) {
            data.value = value;
        }

        /**
         * The parameters in order, or null if the data is a token68 rather than parameters.
         */
        public List<NameValue> getParameters() {
            return data.parameters;
        }

        /**
         * Why reading the parameters stopped early, or null; getParameters holds those read before.
         */
        public ParseException getParseException() {
            return data.parseException;
        }
    }

    /**
     * Basic credentials, "user-id:password" in base64; the password is null when there is no ':'.
     */
    public static class BasicAuthorization extends Authorization {
        private String userId;
        private String password;

        BasicAuthorization(String scheme, String userId, String password) {
            super(scheme);
            this.userId = userId;
            this.password = password;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * An auth-param; the value is unquoted, and quoted again on writing if it was quoted.
     */
    public static class NameValue {
        private final String name;
        private String value;
        private final boolean quoted;

        NameValue(String name, String value, boolean quoted) {
            this.name = name;
            this.value = value;
            this.quoted = quoted;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static Challenge parseChallengeHeader(String value) throws ParseException {
        String scheme = parseScheme(value);
        // The scheme is a prefix of the trimmed value, so cutting its length off the same trimmed
        // string leaves exactly the data after it.
        return new GenericChallenge(scheme, parseData(value.trim().substring(scheme.length()).trim()));
    }

    /**
     * Basic credentials whose base64 text does not decode are kept as generic data.
     */
    public static Authorization parseAuthorizationHeader(String value) throws ParseException {
        String scheme = parseScheme(value);
        String rest = value.trim().substring(scheme.length()).trim();
        // The scheme name is matched without regard to case, so "basic" is decoded too.
        if (scheme.equalsIgnoreCase("Basic")) {
            try {
                // The decoder throws IllegalArgumentException for text that is not base64, which
                // sends the value on to be read as generic data. Bytes that are not UTF-8 are
                // replaced on decoding, so encoding them again can give different base64.
                String credentials = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
                // Only the first ':' splits, so the user-id cannot hold ':' but the password can.
                // For example "a:b:c" gives user-id "a" and password "b:c".
                int colon = credentials.indexOf(':');
                if (colon >= 0) {
                    return new BasicAuthorization(scheme, credentials.substring(0, colon), credentials.substring(colon + 1));
                }
                // The null password tells normalizeValue to write no ':' at all, which is
                // different from an empty password.
                return new BasicAuthorization(scheme, credentials, null);
            } catch (IllegalArgumentException e) {
                // not base64
            }
        }
        return new GenericAuthorization(scheme, parseData(rest));
    }

    private static String parseScheme(String value) throws ParseException {
        String trimmed = value.trim();
        int end = 0;
        while (end < trimmed.length() && isTokenChar(trimmed.charAt(end))) {
            end++;
        }
        // The value is empty, or it starts with a character that is not a token character.
        if (end == 0) {
            throw new ParseException("Missing authentication scheme", 0);
        }
        // The scheme must end at a space, a tab or the end of the value. For example "Basic,x"
        // throws at position 5.
        if (end < trimmed.length() && trimmed.charAt(end) != ' ' && trimmed.charAt(end) != '\t') {
            throw new ParseException("Invalid character '" + trimmed.charAt(end) + "' in authentication scheme", end);
        }
        return trimmed.substring(0, end);
    }

    private static GenericData parseData(String data) {
        GenericData result = new GenericData();
        result.value = data;
        // Base64 padding holds '=', so a token68 is checked before the value is read as
        // parameters. In these cases parameters stays null and only the raw value is kept.
        if (data.isEmpty() || data.indexOf('=') < 0 || isToken68(data)) {
            return result;
        }
        List<NameValue> parameters = new ArrayList<NameValue>();
        result.parameters = parameters;
        int i = 0;
        int length = data.length();
        while (i < length) {
            // Runs of commas and whitespace are skipped, so empty list elements such as "a=1,
            // ,b=2" are accepted.
            while (i < length && (data.charAt(i) == ',' || Character.isWhitespace(data.charAt(i)))) {
                i++;
            }
            if (i >= length) {
                break;
            }
            int start = i;
            while (i < length && isTokenChar(data.charAt(i))) {
                i++;
            }
            String name = data.substring(start, i);
            while (i < length && Character.isWhitespace(data.charAt(i))) {
                i++;
            }
            // Parameters read before this point are kept, and the raw value is what normalizeValue
            // writes back.
            if (name.isEmpty() || i >= length || data.charAt(i) != '=') {
                result.parseException = new ParseException("Expected name=value at position " + start, start);
                return result;
            }
            i++;
            while (i < length && Character.isWhitespace(data.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            boolean quoted = i < length && data.charAt(i) == '"';
            if (quoted) {
                i++;
                while (i < length && data.charAt(i) != '"') {
                    // A backslash takes the next character literally. A backslash as the last
                    // character is kept as it is, and the value then counts as unterminated.
                    if (data.charAt(i) == '\\' && i + 1 < length) {
                        i++;
                    }
                    value.append(data.charAt(i));
                    i++;
                }
                if (i >= length) {
                    result.parseException = new ParseException("Unterminated quoted value for " + name, i);
                    return result;
                }
                i++;
            } else {
                // An unquoted value ends at ',' or whitespace and may be empty. For example
                // "a=,b=1" gives a = "".
                while (i < length && data.charAt(i) != ',' && !Character.isWhitespace(data.charAt(i))) {
                    value.append(data.charAt(i));
                    i++;
                }
            }
            parameters.add(new NameValue(name, value.toString(), quoted));
            while (i < length && Character.isWhitespace(data.charAt(i))) {
                i++;
            }
            // After a value, only ',' or the end of the data may follow.
            if (i < length && data.charAt(i) != ',') {
                result.parseException = new ParseException("Expected ',' at position " + i, i);
                return result;
            }
        }
        return result;
    }

    /**
     * A token68 is base64-like text that may end in '=' padding, e.g. "dXNlcjpwYXNz==".
     */
    private static boolean isToken68(String data) {
        int end = data.length();
        // Trailing '=' padding is dropped first; the value is not a token68 if it is all '='.
        while (end > 0 && data.charAt(end - 1) == '=') {
            end--;
        }
        if (end == 0) {
            return false;
        }
        for (int i = 0; i < end; i++) {
            char c = data.charAt(i);
            // The value must be less than 128 because isLetterOrDigit also accepts non-ASCII
            // letters.
            if (!(Character.isLetterOrDigit(c) && c < 128) && "-._~+/".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isToken(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isTokenChar(s.charAt(i))) {
                return false;
            }
        }
        // An empty string is not a token, so an empty parameter value is written quoted.
        return s.length() > 0;
    }

    private static boolean isTokenChar(char c) {
        // Visible ASCII other than the separators; space, controls and DEL are excluded.
        return c > ' ' && c < 127 && "()<>@,;:\\\"/[]?={}".indexOf(c) < 0;
    }

    /**
     * The header value for a parsed and possibly edited credential or challenge: Basic
     * credentials are encoded again, parameters are written as name=value joined by ", ", and
     * data that was not fully read as parameters is written as it stands.
     */
    public static String normalizeValue(AuthenticationHeader header) {
        StringBuilder sb = new StringBuilder(header.getScheme());
        if (header instanceof BasicAuthorization) {
            BasicAuthorization basic = (BasicAuthorization) header;
            // A null password writes the user-id without ':'.
            String credentials = basic.getUserId() + (basic.getPassword() != null ? ":" + basic.getPassword() : "");
            return sb.append(' ').append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).toString();
        }
        // The parse methods build only Basic or generic headers, so anything that is not Basic is
        // read as generic data here.
        GenericData data = header instanceof GenericChallenge ? ((GenericChallenge) header).data : ((GenericAuthorization) header).data;
        // After a parse error the raw value is written, so edits made to the parameters read so
        // far are not written.
        if (data.parameters != null && data.parseException == null) {
            for (int i = 0; i < data.parameters.size(); i++) {
                NameValue parameter = data.parameters.get(i);
                sb.append(i == 0 ? " " : ", ").append(parameter.getName()).append('=');
                // A value that was quoted stays quoted. An unquoted value is quoted only once it
                // is no longer a token, for example after an edit adds a space or leaves it empty.
                if (parameter.quoted || !isToken(parameter.getValue())) {
                    // Backslashes are escaped before quotes so that the added escapes are not
                    // doubled. For example a"b becomes "a\"b".
                    sb.append('"').append(parameter.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                } else {
                    sb.append(parameter.getValue());
                }
            }
        } else if (data.value != null && data.value.length() > 0) {
            sb.append(' ').append(data.value);
        }
        return sb.toString();
    }
}
