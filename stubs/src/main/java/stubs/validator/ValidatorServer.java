/*
 * Stand-in for the three public validator services that Validate and Repeat & Validate post responses to (the markup
 * checker, the feed validator and the CSS validator), which can't be reached here. It judges each posted document
 * itself and answers in the service's reply format:
 *
 *   POST /nu/?out=gnu              the document as the body          -> text/plain, one GNU-style line a message
 *   POST /feed/check.cgi           form: rawdata, output=soap12       -> SOAP 1.2 feedvalidationresponse
 *   POST /css-validator/validator  multipart: text, output=soap12     -> SOAP 1.2 cssvalidationresponse
 *
 * Markup and feeds get an XML well-formedness check with the JDK parser (feeds also need an rss, feed or RDF root);
 * CSS gets a brace and declaration check. Every reply carries the X-W3C-Validator-Status/-Errors/-Warnings headers.
 *
 *   java -cp stubs/target/classes stubs.validator.ValidatorServer PORT
 *
 * then start the program with
 *   -Dcharles.validator.markup.url=http://127.0.0.1:PORT/nu/
 *   -Dcharles.validator.feed.url=http://127.0.0.1:PORT/feed/check.cgi
 *   -Dcharles.validator.css.url=http://127.0.0.1:PORT/css-validator/validator
 */
package stubs.validator;

import com.sun.net.httpserver.HttpExchange;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import stubs.StubServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Serves three validation endpoints from one local HTTP server. Each handler extracts the document
 * from its request format, runs a local XML or CSS check that gives a list of Messages, and
 * replies with counts in the status headers and a body in that service's format. The checks are
 * far narrower than the services they stand for.
 */
public final class ValidatorServer extends StubServer {

    /** One finding; col is 0 where only the line is known. */
    static final class Message {
        final boolean error;
        final int line;
        final int col;
        final String text;

        Message(boolean error, int line, int col, String text) {
            this.error = error;
            this.line = line;
            this.col = col;
            this.text = text;
        }
    }

    public ValidatorServer(int port) throws IOException {
        super(port);
        server.createContext("/nu/", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), charset(exchange.getRequestHeaders().getFirst("Content-Type")));
            // Unlike the real markup checker, which parses HTML by the HTML standard's rules, this
            // treats the text as XML, so plain HTML such as an unclosed <br> is reported as an
            // error here.
            List<Message> messages = checkXml(text, null);
            StringBuilder out = new StringBuilder();
            for (Message m : messages) {
                out.append("\"document\":").append(m.line).append(m.col > 0 ? "." + m.col : "")
                        .append(m.error ? ": error: " : ": info warning: ").append(m.text.replace('\n', ' ')).append('\n');
            }
            reply(exchange, "text/plain; charset=utf-8", out.toString(), messages);
        });
        server.createContext("/feed/check.cgi", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String rawdata = formFields(form).getOrDefault("rawdata", "");
            // Unlike the real feed validator, which checks a feed's elements against the RSS and
            // Atom formats, this passes any well-formed document with one of these root names,
            // even an rss element with no channel.
            List<Message> messages = checkXml(rawdata, new String[] {"rss", "feed", "RDF"});
            reply(exchange, "application/soap+xml; charset=utf-8", soap("feedvalidationresponse", "http://www.w3.org/2005/10/feed-validator", messages, false), messages);
        });
        server.createContext("/css-validator/validator", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = multipartFields(exchange.getRequestHeaders().getFirst("Content-Type"), body).getOrDefault("text", "");
            List<Message> messages = checkCss(text);
            reply(exchange, "application/soap+xml; charset=utf-8", soap("cssvalidationresponse", "http://www.w3.org/2005/07/css-validator", messages, true), messages);
        });
    }

    private static void reply(HttpExchange exchange, String contentType, String text, List<Message> messages) throws IOException {
        int errors = errorCount(messages);
        exchange.getResponseHeaders().set("X-W3C-Validator-Status", errors == 0 ? "Valid" : "Invalid");
        exchange.getResponseHeaders().set("X-W3C-Validator-Errors", String.valueOf(errors));
        exchange.getResponseHeaders().set("X-W3C-Validator-Warnings", String.valueOf(messages.size() - errors));
        send(exchange, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static int errorCount(List<Message> messages) {
        return (int) messages.stream().filter(m -> m.error).count();
    }

    /**
     * Parses the text as XML without fetching any DTD or external entity; the parser's warnings, errors and the
     * fatal error that stops it become messages. With roots given, the document element must be one of them.
     */
    static List<Message> checkXml(String text, String[] roots) {
        List<Message> messages = new ArrayList<>();
        if (text.trim().isEmpty()) {
            messages.add(new Message(true, 1, 1, "The document is empty."));
            return messages;
        }
        String[] root = new String[1];
        int[] rootLine = new int[1];
        DefaultHandler handler = new DefaultHandler() {
            private Locator locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (root[0] == null) {
                    root[0] = localName.isEmpty() ? qName : localName;
                    rootLine[0] = locator != null ? locator.getLineNumber() : 1;
                }
            }
        };
        ErrorHandler errors = new ErrorHandler() {
            public void warning(SAXParseException e) {
                messages.add(new Message(false, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
            }

            public void error(SAXParseException e) {
                messages.add(new Message(true, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
            }

            public void fatalError(SAXParseException e) throws SAXException {
                messages.add(new Message(true, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
                throw e;
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.getXMLReader().setContentHandler(handler);
            parser.getXMLReader().setErrorHandler(errors);
            parser.getXMLReader().parse(new InputSource(new StringReader(text)));
        } catch (SAXParseException e) {
            // already reported by fatalError
        } catch (SAXException | ParserConfigurationException | IOException e) {
            messages.add(new Message(true, 1, 1, e.getMessage()));
        }
        if (roots != null && root[0] != null && !List.of(roots).contains(root[0])) {
            messages.add(new Message(true, rootLine[0], 0, "Unrecognized feed format: root element <" + root[0] + "> is not rss, feed or RDF."));
        }
        return messages;
    }

    /**
     * Checks that braces match and that every statement inside a rule block is a "property: value" declaration.
     * Comments and quoted strings are skipped; a statement that ends at '{' opens a nested rule (as inside @media).
     */
    static List<Message> checkCss(String text) {
        List<Message> messages = new ArrayList<>();
        List<Integer> open = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        int line = 1;
        int statementLine = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end == -1) {
                    messages.add(new Message(true, line, 0, "Unterminated comment."));
                    end = text.length() - 2;
                }
                for (int j = i; j < end + 2; j++) {
                    if (text.charAt(j) == '\n') {
                        line++;
                    }
                }
                i = end + 1;
                continue;
            }
            if (statement.toString().trim().isEmpty()) {
                statementLine = line;
            }
            if (c == '"' || c == '\'') {
                int end = i + 1;
                while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                if (end >= text.length() || text.charAt(end) != c) {
                    messages.add(new Message(true, line, 0, "Unterminated string."));
                    end = Math.min(end, text.length() - 1);
                }
                statement.append(text, i, end + 1);
                i = end;
            } else if (c == '{') {
                if (statement.toString().trim().isEmpty()) {
                    messages.add(new Message(true, line, 0, "Parse error: a block without a selector."));
                }
                open.add(line);
                statement.setLength(0);
            } else if (c == ';' || c == '}') {
                String s = statement.toString().trim();
                if (!s.isEmpty()) {
                    if (open.isEmpty()) {
                        if (!s.startsWith("@")) {
                            messages.add(new Message(true, statementLine, 0, "Parse error: \"" + s + "\" is outside any rule."));
                        }
                    } else {
                        checkDeclaration(s, statementLine, messages);
                    }
                } else if (c == ';') {
                    messages.add(new Message(false, line, 0, "Empty declaration."));
                }
                statement.setLength(0);
                if (c == '}') {
                    if (open.isEmpty()) {
                        messages.add(new Message(true, line, 0, "Parse error: unmatched \"}\"."));
                    } else {
                        open.remove(open.size() - 1);
                    }
                }
            } else {
                statement.append(c);
            }
            if (c == '\n') {
                line++;
            }
        }
        if (!statement.toString().trim().isEmpty()) {
            messages.add(new Message(true, statementLine, 0, "Parse error: unfinished statement \"" + statement.toString().trim() + "\"."));
        }
        for (int openLine : open) {
            messages.add(new Message(true, openLine, 0, "Parse error: \"{\" is never closed."));
        }
        return messages;
    }

    private static void checkDeclaration(String s, int line, List<Message> messages) {
        int colon = s.indexOf(':');
        if (colon == -1) {
            messages.add(new Message(true, line, 0, "Parse error: \"" + s + "\" is not a declaration."));
            return;
        }
        String property = s.substring(0, colon).trim();
        // Unlike the W3C CSS validator, which reports properties it does not know, such as colr:
        // red, this accepts any name of this shape with a non-empty value and never checks values.
        if (!property.matches("-?[A-Za-z_][-A-Za-z0-9_]*|--[-A-Za-z0-9_]+")) {
            messages.add(new Message(true, line, 0, "Parse error: \"" + property + "\" is not a property name."));
        } else if (s.substring(colon + 1).trim().isEmpty()) {
            messages.add(new Message(true, line, 0, "Value error: \"" + property + "\" has no value."));
        } else if (property.startsWith("-") && !property.startsWith("--")) {
            messages.add(new Message(false, line, 0, "\"" + property + "\" is a vendor extension."));
        }
    }

    /**
     * A SOAP 1.2 result document in the services' layout: validity, then errors and warnings, each with a count
     * and a list. The feed service leaves the message elements outside its namespace; the CSS service does not.
     */
    static String soap(String response, String namespace, List<Message> messages, boolean prefixMessages) {
        String p = prefixMessages ? "m:" : "";
        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        int errorCount = errorCount(messages);
        for (Message m : messages) {
            StringBuilder out = m.error ? errors : warnings;
            String name = m.error ? "error" : "warning";
            out.append("<").append(p).append(name).append(">")
                    .append("<").append(p).append("line>").append(m.line).append("</").append(p).append("line>");
            if (m.col > 0) {
                out.append("<").append(p).append("column>").append(m.col).append("</").append(p).append("column>");
            }
            out.append("<").append(p).append("message>").append(escape(m.text)).append("</").append(p).append("message>")
                    .append("</").append(p).append(name).append(">\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">\n<env:Body>\n"
                + "<m:" + response + " env:encodingStyle=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:m=\"" + namespace + "\">\n"
                + "<m:validity>" + (errorCount == 0) + "</m:validity>\n"
                + "<m:errors>\n<m:errorcount>" + errorCount + "</m:errorcount>\n<m:errorlist>\n" + errors + "</m:errorlist>\n</m:errors>\n"
                + "<m:warnings>\n<m:warningcount>" + (messages.size() - errorCount) + "</m:warningcount>\n<m:warninglist>\n" + warnings
                + "</m:warninglist>\n</m:warnings>\n"
                + "</m:" + response + ">\n</env:Body>\n</env:Envelope>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> formFields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * The text fields of a multipart/form-data body, each decoded as UTF-8.
     */
    private static Map<String, String> multipartFields(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String boundary = parameter(contentType, "boundary");
        if (boundary == null) {
            return fields;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd == -1) {
                continue;
            }
            String name = parameter(part.substring(0, headerEnd), "name");
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            if (name != null) {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A name=value or name="value" parameter of a header value, or null. */
    private static String parameter(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Charset charset(String contentType) {
        String name = parameter(contentType, "charset");
        try {
            return name != null ? Charset.forName(name) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    public static void main(String[] args) throws IOException {
        checkArgs(args, 1, "ValidatorServer PORT");
        ValidatorServer server = new ValidatorServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Validator stand-in on http://127.0.0.1:" + server.getPort() + "/ (nu/, feed/check.cgi, css-validator/validator)");
    }
}
