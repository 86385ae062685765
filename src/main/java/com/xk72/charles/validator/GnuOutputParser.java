/*
 * Parses plain-text validator output, one message per line, into the error and warning lists
 * inherited from ValidatorResultParser. Each line holds a quoted or unquoted source, an optional
 * line and column location, a type word and the message text, all separated by colons. A malformed
 * line throws ValidatorException and stops the parse, so messages from earlier lines stay in the
 * lists.
 */
package com.xk72.charles.validator;

import java.net.URL;

public final class GnuOutputParser extends ValidatorResultParser {
    @Override
    public final void parse(URL url, String str) throws ValidatorException {
        // Empty output yields no messages, but a blank line between other lines is not skipped and
        // fails the separator check below.
        if (str.length() == 0) {
            return;
        }
        for (String line : str.split("\n")) {
            int lineEnd;
            // lineEnd ends up on the colon that closes the source part. Example: for "u":3.5-3.9:
            // error: Bad tag the closing quote is at 2, so lineEnd becomes 3.
            if (line.startsWith("\"")) {
                lineEnd = line.indexOf('\"', 1);
                if (lineEnd == -1) {
                    throw new ValidatorException("Invalid line (no closing quote): " + line);
                }
                // check there's a separator
                if (lineEnd + 1 >= line.length() || line.charAt(lineEnd + 1) != ':') {
                    throw new ValidatorException("Invalid line (no separator after quote); " + line);
                }
                lineEnd += 1;
            } else {
                lineEnd = line.indexOf(':');
                if (lineEnd == -1) {
                    throw new ValidatorException("Invalid line (no separators): " + line);
                }
            }
            // typeEnd is the first colon followed by a space, which ends the location; in the
            // example it is 11, giving the location 3.5-3.9 and the type error.
            int typeEnd = line.indexOf(": ");
            if (typeEnd == -1) {
                throw new ValidatorException("Invalid line (no type): " + line);
            }
            int messageEnd = line.indexOf(": ", typeEnd + 2);
            if (messageEnd == -1) {
                throw new ValidatorException("Invalid line (no message): " + line);
            }
            String type = line.substring(typeEnd + 2, messageEnd);
            // Only the first word of the type counts, so any type other than error or
            // non-document-error, including an unknown one, becomes a warning.
            int sep = type.indexOf(' ');
            if (sep == -1) {
                sep = type.length();
            }
            type = type.substring(0, sep);
            ValidatorMessage message;
            if ("error".equals(type) || "non-document-error".equals(type)) {
                message = new ValidatorMessage(ValidatorMessage.Type.ERROR);
            } else {
                message = new ValidatorMessage(ValidatorMessage.Type.WARNING);
            }
            // Equal positions mean the source colon is directly followed by a space, so the line
            // carries no location.
            if (lineEnd != typeEnd) { // if there's any line info...
                String location = line.substring(lineEnd + 1, typeEnd);
                sep = location.indexOf('-'); // is it really a range?
                if (sep == -1) {
                    sep = location.length();
                }
                int colon = location.indexOf('.');
                if (colon == -1 || colon >= sep) {
                    // no column specified
                    message.setLine(Integer.valueOf(location.substring(0, sep)));
                } else {
                    message.setLine(Integer.valueOf(location.substring(0, colon)));
                    message.setCol(Integer.valueOf(location.substring(colon + 1, sep)));
                }
            }
            message.setMessage(line.substring(messageEnd + 2));
            if (message.getType() == ValidatorMessage.Type.ERROR) {
                errors.add(message);
            } else {
                warnings.add(message);
            }
        }
    }
}
