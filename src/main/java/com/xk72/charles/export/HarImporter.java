/*
 * Reads an HTTP Archive (HAR) JSON file as a stream and turns each element of log.entries into a
 * Transaction added to a Session. importSession opens the file as UTF-8 and passes the top-level
 * "log" object down through readLog, readEntries and readEntry, which hand the request, response,
 * timings, postData, content, queryString and headers sub-objects to their own readers. Each
 * reader consumes exactly one JSON value and leaves the cursor just after it, so an unknown key
 * has to be skipped or the stream falls out of step. The Transaction being filled is shared state,
 * so key order matters: readResponse falls back to the protocol version readRequest stored, and
 * readPostData looks for a multipart boundary in request headers that must already have been read.
 */
package com.xk72.charles.export;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.QueryStringCodec;
import com.xk72.charles.lib.UrlEncodedFormBodyBuilder;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartFormBodyBuilder;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ExtendedJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Holds no mutable fields, so one instance can import any number of files. Each call only touches
 * the Session it is given or creates.
 */
public final class HarImporter implements SessionImporter {

    /**
     * Fallback pattern for startedDateTime values the Joda ISO parser rejects. It has no
     * fractional seconds, and Z accepts numeric offsets such as +0100.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    public HarImporter() {
    }

    @Override
    @SneakyThrows
    public Session importSession(File file, Session session) {
        // With a null session a new one is created. Otherwise the imported entries are appended to
        // the given session, merging with what it already holds.
        if (session == null)
            session = new Session();

        // try-with-resources closes the reader and the file stream even when parsing throws.
        // @SneakyThrows lets the IOException escape without a throws clause.
        try (ExtendedJsonReader jsonReader = new ExtendedJsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("log".equals(name))
                    readLog(jsonReader, session);
            }
            jsonReader.endObject();
        }
        return session;
    }

    /**
     * Consumes the log object. Version and creator are skipped, entries are turned into
     * transactions, and any other key, such as pages, is skipped so the cursor stays aligned.
     */
    private void readLog(ExtendedJsonReader jsonReader, Session session) {
        jsonReader.beginObject();
          while (jsonReader.hasNext()) {
              String name = jsonReader.nextName();
              if ("version".equals(name))
                  jsonReader.skipValue();
              else if ("creator".equals(name))
                  skipObject(jsonReader);
              else if ("entries".equals(name))
                  readEntries(jsonReader, session);
              else
                  jsonReader.skipValue();
          }
        jsonReader.endObject();
    }

    /**
     * Each array element becomes one transaction, in file order. An empty array adds nothing.
     */
    private void readEntries(ExtendedJsonReader jsonReader, Session session) {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            readEntry(jsonReader, session);
        }
        jsonReader.endArray();
    }

    @SneakyThrows
    private void readEntry(ExtendedJsonReader jsonReader, Session session) {
        // Every entry starts as COMPLETE. readResponse may replace this through "_charlesStatus",
        // even with null.
        Transaction transaction = new Transaction();
        transaction.setStatus(ProxyEventStatus.COMPLETE);
        HarTimings timings = null;
        // JSON key order is not fixed, so "time" may arrive before "startedDateTime". It is then
        // parked here until the start time is known. Example: time 250.6 comes first, is stored as
        // 251, and the end time is set to start + 251 ms once startedDateTime is read.
        Long time = null;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("startedDateTime".equals(name)) {
                try {
                    transaction.setStartTime(parseDate(jsonReader.nextString()));
                    transaction.setRequestBeginTime(transaction.getStartTime());
                } catch (ParseException e) {
                    // The checked ParseException is wrapped in Gson's unchecked
                    // JsonParseException, so a bad date aborts the whole import.
                    throw new JsonParseException(e.getMessage(), e);
                }
                if (time != null) {
                    transaction.setEndTime(new Date(transaction.getStartTime().getTime() + time));
                }

            } else if ("time".equals(name)) {
                // Fractional milliseconds are rounded: 12.4 becomes 12, 12.5 becomes 13.
                long duration = Math.round(jsonReader.nextDouble());
                if (transaction.getStartTime() != null)
                    transaction.setEndTime(new Date(transaction.getStartTime().getTime() + duration));
                else
                    time = duration;

            } else if ("request".equals(name)) {
                readRequest(jsonReader, transaction);

            } else if ("response".equals(name)) {
                readResponse(jsonReader, transaction);

            } else if ("serverIPAddress".equals(name)) {
                // A literal IP is parsed directly, while a host name may trigger a DNS lookup.
                // UnknownHostException is sneaky-thrown.
                transaction.setRemoteAddress(InetAddress.getByName(jsonReader.nextString()));

            } else if ("comment".equals(name)) {
                // Appends rather than sets, so an entry comment and a response comment both end up
                // in the notes, in the order they appear.
                transaction.appendNotes(jsonReader.nextString());
                
            } else if ("timings".equals(name)) {
                timings = readTimings(jsonReader, transaction);

            } else
                jsonReader.skipValue();
        }
        jsonReader.endObject();

        // Timings are applied only after the whole entry object is consumed. That way they see the
        // start time, end time, request and response no matter where "timings" appeared.
        if (timings != null)
            timings.adjustTimes(transaction);
         
        session.addTransaction(transaction);
    }

    /**
     * Tries Joda's full ISO dateTime format first and falls back to DATE_PATTERN. If both fail,
     * the ParseException carries the Joda error message and offset 0, not the fallback's details.
     */
    private static Date parseDate(String date) throws ParseException {
        try {
            return ISODateTimeFormat.dateTime().parseDateTime(date).toDate();
        } catch (IllegalArgumentException e) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
                return format.parse(date);
            } catch (ParseException e1) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * dns, connect and ssl go straight onto the transaction. send, wait and receive are collected
     * into a HarTimings for readEntry to apply later.
     */
    private HarTimings readTimings(ExtendedJsonReader jsonReader, Transaction transaction) {
        Long requestDuration = null;
        Long serverDuration = null;
        Long responseDuration = null;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("dns".equals(name))
                transaction.setDnsDuration(readDuration(jsonReader));
            else if ("connect".equals(name))
                transaction.setConnectDuration(readDuration(jsonReader));
            else if ("ssl".equals(name))
                transaction.setSslDuration(readDuration(jsonReader));
            else if ("send".equals(name))
                requestDuration = readDuration(jsonReader);
            else if ("wait".equals(name))
                serverDuration = readDuration(jsonReader);
            else if ("receive".equals(name))
                responseDuration = readDuration(jsonReader);
            else
                jsonReader.skipValue();
        }
        jsonReader.endObject();

        // HAR counts SSL time inside the connect time, so it is subtracted to keep the two phases
        // from overlapping. Example: connect 120 and ssl 80 leave connect at 40. This only happens
        // when both are present, meaning neither was -1.
        if (transaction.getConnectDuration() != null && transaction.getSslDuration() != null)
            transaction.setConnectDuration(transaction.getConnectDuration() - transaction.getSslDuration());

        return new HarTimings(requestDuration, serverDuration, responseDuration);
    }

    /**
     * HAR uses -1 for a phase that does not apply, and that becomes null. Rounding happens first,
     * so -0.6 and -1.4 also round to -1 and yield null.
     */
    private static Long readDuration(ExtendedJsonReader jsonReader) {
        long duration = Math.round(jsonReader.nextDouble());
        if (duration == -1)
            return null;
        return duration;
    }

    @SneakyThrows
    private void readRequest(ExtendedJsonReader jsonReader, Transaction transaction) {
        // Kept outside the loop so the request line can be built after all keys are read, whatever
        // their order.
        String protocolVersion = null;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if ("method".equals(name))
                transaction.setMethod(jsonReader.nextStringOrNull());
            else if ("headers".equals(name))
                transaction.setRequestHeader(readHeaders(jsonReader));
            else if ("headersSize".equals(name)) {
                // Values below zero, such as HAR's -1 for unknown, leave the transaction's header
                // size untouched.
                int headersSize = jsonReader.nextIntOrDefault(-1);
                if (headersSize >= 0)
                    transaction.setRequestHeaderSize(headersSize);
            } else if ("bodySize".equals(name)) {
                int bodySize = jsonReader.nextIntOrDefault(-1);
                if (bodySize >= 0)
                    transaction.setRequestSize(bodySize);
            } else if ("url".equals(name))
                transaction.setURL(UrlUtil.parseURL(jsonReader.nextString()));
            else if ("httpVersion".equals(name)) {
                protocolVersion = normalizeHttpVersion(jsonReader.nextStringOrNull());
                transaction.setProtocolVersion(protocolVersion);
            } else if ("queryString".equals(name))
                transaction.setQuery(readQueryString(jsonReader));
            else if ("postData".equals(name))
                readPostData(jsonReader, transaction);
            else
                jsonReader.skipValue();
        }
        jsonReader.endObject();

        // Headers are rebuilt with a protocol-specific structure only when method, file and
        // headers are all known. Otherwise the plain Fields from readHeaders stay in place.
        if (transaction.getMethod() != null && transaction.getFile() != null && transaction.getRequestHeader() != null) {
            Fields headers = transaction.getRequestHeader();
            HttpFields fields;
            // HTTP/2 needs pseudo-headers, those starting with ':', ahead of regular ones. Two
            // passes reorder them while keeping the relative order within each group: [host,
            // :method, :path] becomes [:method, :path, host].
            if ("HTTP/2.0".equalsIgnoreCase(protocolVersion)) {
                // http 2
                fields = new Http2Fields();
                // add http 2 pseudo headers first
                for (int i = 0; i < headers.getFieldCount(); i++) {
                    String name = headers.getFieldName(i);
                    if (name.startsWith(":"))
                        fields.addField(name, headers.getFieldValue(i));
                }
                // then other headers
                for (int i = 0; i < headers.getFieldCount(); i++) {
                    String name = headers.getFieldName(i);
                    if (name.startsWith(":"))
                        continue;
                    fields.addField(name, headers.getFieldValue(i));
                }
            } else {
                fields = new HttpFields();
                fields.concat(headers);
                // A missing httpVersion defaults to HTTP/1.1. The first line is method, file and
                // version joined by single spaces.
                String firstLine = protocolVersion == null ? "HTTP/1.1" : protocolVersion;
                fields.setFirstLine(transaction.getMethod() + " " + transaction.getFile() + " " + firstLine);
            }
            transaction.setRequestHeader(fields);
        }
    }

    /**
     * Fixes the case of the three known versions only, so "http/1.1" becomes "HTTP/1.1". Any other
     * value, including null, is returned unchanged.
     */
    private static String normalizeHttpVersion(String protocolVersion) {
        if ("HTTP/1.0".equalsIgnoreCase(protocolVersion))
            return "HTTP/1.0";
        if ("HTTP/1.1".equalsIgnoreCase(protocolVersion))
            return "HTTP/1.1";
        if ("HTTP/2.0".equalsIgnoreCase(protocolVersion))
            return "HTTP/2.0";
        return protocolVersion;
    }

    @SneakyThrows
    private void readResponse(ExtendedJsonReader jsonReader, Transaction transaction) {
        // -1 and null mark a status code and reason phrase that were not supplied. Both are needed
        // later to build an HTTP/1.x status line.
        int statusCode = -1;
        String httpVersion = null;
        String statusText = null;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // The value is tried first as a ProxyEventStatus constant name, then through
            // Transaction.parseStatus. If both fail, the first exception is rethrown. An explicit
            // JSON null clears the default COMPLETE status.
            if ("_charlesStatus".equals(name)) {
                String status = jsonReader.nextStringOrNull();
                if (status != null) {
                    try {
                        transaction.setStatus(ProxyEventStatus.valueOf(status));
                    } catch (IllegalArgumentException e) {
                        try {
                            transaction.setStatus(Transaction.parseStatus(status));
                        } catch (IllegalArgumentException e1) {
                            throw e;
                        }
                    }
                } else
                    transaction.setStatus(null);
            } else if ("status".equals(name))
                statusCode = jsonReader.nextIntOrDefault(-1);
            else if ("statusText".equals(name)) {
                // An explicit null is consumed and treated as absent. This prevents the HTTP/1.x
                // status line from being built below.
                if (jsonReader.peek() == JsonToken.NULL)
                    jsonReader.nextNull();
                else
                    statusText = jsonReader.nextString();
            } else if ("httpVersion".equals(name))
                httpVersion = normalizeHttpVersion(jsonReader.nextString());
            else if ("headers".equals(name)) {
                transaction.setResponseHeader(readHeaders(jsonReader));
            } else if ("headersSize".equals(name)) {
                int headersSize = jsonReader.nextIntOrDefault(-1);
                if (headersSize >= 0)
                    transaction.setResponseHeaderSize(headersSize);
            } else if ("bodySize".equals(name)) {
                int bodySize = jsonReader.nextIntOrDefault(-1);
                if (bodySize >= 0)
                    transaction.setResponseSize(bodySize);
            } else if ("content".equals(name))
                readContent(jsonReader, transaction);
             else if ("comment".equals(name)) {
                transaction.appendNotes(jsonReader.nextString());
            } else
                jsonReader.skipValue();
        }
        jsonReader.endObject();

        // Falls back to the request's version. This only works if "request" came before "response"
        // in the entry.
        if (httpVersion == null)
            httpVersion = transaction.getProtocolVersion();
        
        if (transaction.getResponseHeader() != null) {
            Fields headers = transaction.getResponseHeader();
            // For HTTP/2, pseudo-headers again go first. A plain "status" header whose integer
            // value equals the status code is promoted to ":status". Example: status 200 with
            // header status: 200 gives ":status: 200", and the plain header is dropped in the
            // second pass.
            if ("HTTP/2.0".equalsIgnoreCase(httpVersion)) {
                // http 2
                HttpFields fields = new Http2Fields();
                // add http 2 pseudo headers first
                boolean seenStatusHeader = false;
                for (int i = 0; i < headers.getFieldCount(); i++) {
                    String name = headers.getFieldName(i);
                    if (name.startsWith(":"))
                        fields.addField(name, headers.getFieldValue(i));
                    else {
                        if ("status".equals(name)) {
                            String value = headers.getFieldValue(i);
                            try {
                                int intValue = Integer.parseInt(value);
                                if (intValue == statusCode) {
                                    seenStatusHeader = true;
                                    fields.addField(":status", value);
                                }
                            } catch (RuntimeException e) {}
                        }
                    }
                }
                // then other headers
                for (int i = 0; i < headers.getFieldCount(); i++) {
                    String name = headers.getFieldName(i);
                    if (name.startsWith(":"))
                        continue;
                    if (seenStatusHeader && name.equals("status"))
                        continue;
                    fields.addField(name, headers.getFieldValue(i));
                }
                transaction.setResponseHeader(fields);
            } else {
                // not http2
                if (statusCode != -1 && statusText != null) {
                    HttpFields fields = new HttpFields();
                    fields.concat(headers);
                    fields.setResponseStatus(httpVersion == null ? "HTTP/1.1" : httpVersion, statusCode, statusText);
                    transaction.setResponseHeader(fields);
                }
            }
        }
    }

    @SneakyThrows
    private void readPostData(ExtendedJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("params".equals(name)) {
                // Parameters start out URL-encoded. The builder switches to multipart at the first
                // parameter that has a fileName or contentType.
                AbstractFormBodyBuilder formBodyBuilder = new UrlEncodedFormBodyBuilder();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {

                    String name1 = null;
                    String value = null;
                    String filename = null;
                    String contentType = null;
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name2 = jsonReader.nextName();
                        if ("name".equals(name2))
                            name1 = jsonReader.nextStringOrNull();
                        else if ("value".equals(name2))
                            value = jsonReader.nextString();
                        else if ("fileName".equals(name2))
                            filename = jsonReader.nextString();
                        else if ("contentType".equals(name2))
                            contentType = jsonReader.nextString();
                        else
                            jsonReader.skipValue();
                    }
                    jsonReader.endObject();

                    if (filename != null || contentType != null) {
                        MultipartFormBodyBuilder multipartForm;
                        if (formBodyBuilder instanceof MultipartFormBodyBuilder)
                            multipartForm = (MultipartFormBodyBuilder)formBodyBuilder;
                        else {
                            // Parameters already collected as URL-encoded are copied into the new
                            // multipart builder, so the switch loses none of them.
                            multipartForm = new MultipartFormBodyBuilder();
                            if (transaction.getRequestHeader() != null) {
                                // The boundary is reused from the request's Content-Type, so the
                                // rebuilt body matches the header. That header is available only
                                // if "headers" preceded "postData".
                                String boundary = MultipartBody.parseBoundary(ContentTypeUtils.getContentType(transaction.getRequestHeader()));
                                multipartForm.setBoundary(boundary);
                            }
                            // carry the plain parameters read so far over into the multipart form
                            for (Iterator<AbstractFormBodyBuilder.NameValue> i = formBodyBuilder.getParameters().iterator(); i.hasNext(); ) {
                                AbstractFormBodyBuilder.NameValue existingParam = i.next();
                                multipartForm.addParameter(existingParam.getName(), existingParam.getValue());
                            }
                            formBodyBuilder = multipartForm;
                        }
                        byte[] valueBytes;
                        // A part with no value gets an empty byte array rather than null.
                        if (value == null)
                            valueBytes = new byte[0];
                        else if (contentType != null && !contentType.startsWith("text/plain")) {
                            try {
                                valueBytes = Base64.getDecoder().decode(value);
                            } catch (IllegalArgumentException e) {
                                valueBytes = encodeBody(value, contentType);
                            }
                        } else
                            valueBytes = encodeBody(value, contentType);
                        
                        // Only the last path segment of the file name is stored.
                        multipartForm.add(new MultipartNameValue(name1, valueBytes, contentType, baseName(filename)));
                    } else
                        formBodyBuilder.addParameter(name1, (Object) value);
                }
                jsonReader.endArray();
                // The body is serialised once, after every parameter has been added. Marking it
                // decoded records that the bytes are the plain body.
                transaction.setRequestBody(formBodyBuilder.getBytes());
                transaction.setRequestBodyDecoded(true);
            } else if ("text".equals(name)) {
                // The text is always stored as UTF-8, regardless of any mimeType or charset the
                // entry declares.
                transaction.setRequestBody(jsonReader.nextString().getBytes("UTF-8"));
                transaction.setRequestBodyDecoded(true);
            } else
                jsonReader.skipValue();
        }
        jsonReader.endObject();
    }

    /**
     * The charset comes from the content type's charset parameter. UTF-8 is used when there is
     * none or when the name is not known. A null content type is passed straight to
     * ContentTypeUtils.getCharset.
     */
    private static byte[] encodeBody(String body, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        String encoding = ContentTypeUtils.getCharset(contentType);
        if (encoding != null) {
            try {
                charset = Charset.forName(encoding);
            } catch (Exception e1) {
                // unknown charset, keep UTF-8
            }
        }
        return body.getBytes(charset);
    }

    /**
     * Strips a path by checking the last '/', then '\\', then ':', and stops at the first
     * separator found. Example: "C:\\docs\\a.txt" has no '/' and yields "a.txt", while "dir/x:y"
     * yields "x:y" because '/' is checked first. Null stays null.
     */
    private static String baseName(String filename) {
        if (filename == null)
            return null;

        int index = filename.lastIndexOf('/');
        if (index != -1)
            return filename.substring(index + 1);

        index = filename.lastIndexOf('\\');
        if (index != -1)
            return filename.substring(index + 1);

        index = filename.lastIndexOf(':');
        if (index != -1)
            return filename.substring(index + 1);

        return filename;
    }

    @SneakyThrows
    private static void readContent(ExtendedJsonReader jsonReader, Transaction transaction) {
        String text = null;
        String encoding = null;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("text".equals(name))
                text = jsonReader.nextString();
            else if ("encoding".equals(name))
                encoding = jsonReader.nextString();
            else
                jsonReader.skipValue();
        }
        jsonReader.endObject();

        // Without "text" the response body is left unset and not flagged as decoded.
        if (text != null) {
            // Base64 decoding applies only when the encoding is exactly "base64", which is
            // case-sensitive. Invalid Base64 throws IllegalArgumentException and aborts the
            // import.
            if ("base64".equals(encoding)) {
                transaction.setResponseBody(Base64.getDecoder().decode(text));
            } else
                transaction.setResponseBody(text.getBytes("UTF-8"));

            transaction.setResponseBodyDecoded(true);
        }
    }

    /**
     * Each name/value pair is encoded and joined as name=value&. The trailing '&' is then cut off.
     * An empty array gives null rather than an empty string.
     */
    private static String readQueryString(ExtendedJsonReader jsonReader) {
        StringBuilder queryString = new StringBuilder();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            String name = null;
            String value = null;

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if ("name".equals(nextName))
                    name = jsonReader.nextString();
                else if ("value".equals(nextName))
                    value = jsonReader.nextString();
                else
                    jsonReader.skipValue();
            }
            jsonReader.endObject();

            queryString.append(QueryStringCodec.encode(name));
            queryString.append('=');
            queryString.append(QueryStringCodec.encode(value));
            queryString.append('&');
        }
        jsonReader.endArray();

        // Trimming one character removes only the final '&' that the loop appended after the last
        // pair.
        if (queryString.length() > 0) {
            queryString.setLength(queryString.length() - 1);
            return queryString.toString();
        }
        return null;
    }

    /**
     * Duplicate names are kept in file order. A header with no name is dropped, while one with no
     * value is added with a null value.
     */
    private static Fields readHeaders(ExtendedJsonReader jsonReader) {
        Fields headers = new Fields();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            String name = null;
            String value = null;

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if ("name".equals(nextName))
                    name = jsonReader.nextString();
                else if ("value".equals(nextName))
                    value = jsonReader.nextString();
                else
                    jsonReader.skipValue();
            }
            jsonReader.endObject();

            if (name != null)
                headers.addField(name, value);
           }
        jsonReader.endArray();

        return headers;
    }

    /**
     * Consumes every key of one object without keeping anything. It needs the value to be an
     * object, or beginObject fails.
     */
    private static void skipObject(ExtendedJsonReader jsonReader) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("name".equals(name))
                jsonReader.skipValue();
            else if ("version".equals(name))
                jsonReader.skipValue();
            else
                jsonReader.skipValue();
        }
        jsonReader.endObject();
    }

}
