/*
 * Holds shared constants: HTTP version, header, method and scheme names, a few status codes, a
 * chain of sizes worked out from a 1500-byte MTU, a long run of plain integer codes, and the AMF0
 * and AMF3 type marker bytes with their MIME types. Interface fields are implicitly public, static
 * and final. AmfWriter implements this interface, so it uses the marker names without
 * qualification. Nothing here holds state or needs a call order. Each value is a compile-time
 * constant that gets inlined into the code that uses it, so changing a value means recompiling
 * that code too.
 */
package com.xk72.amf;

public interface AmfConstants {
    
    /* HTTP */

    public static final String HTTP_1_0 = "HTTP/1.0";
    /**
     * These are protocol-version tokens in the form they take at the start of a request line or
     * status line.
     */
    public static final String HTTP_1_1 = "HTTP/1.1";
    public static final String HTTP_2_0 = "HTTP/2.0";
    
    /**
     * Header names use their canonical capitalisation. HTTP header names are case-insensitive, so
     * they only match reliably against received headers when compared with equalsIgnoreCase or
     * something similar.
     */
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
    
    /**
     * Each challenge header pairs with an authorization header above: WWW-Authenticate with
     * Authorization for an origin server, and Proxy-Authenticate with Proxy-Authorization for a
     * proxy, the latter with status 407 below.
     */
    public static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate";
    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    
    /**
     * These are lower-case tokens for the value of the Connection or Proxy-Connection header.
     * Header values like these are also compared case-insensitively in HTTP.
     */
    public static final String CONNECTION_KEEP_ALIVE = "keep-alive";
    public static final String CONNECTION_CLOSE = "close";
    
    public static final String PROXY_CONNECTION_HEADER = "Proxy-Connection";
    public static final String CONNECTION_HEADER = "Connection";
    public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    
    /**
     * HTTP method tokens are case-sensitive, so these upper-case forms have to match exactly.
     */
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_TRACE = "TRACE";
    public static final String METHOD_CONNECT = "CONNECT";
    
    /**
     * "chunked" is a value of Transfer-Encoding, not a header name. An HTTP/1.1 message that uses
     * it frames its body by chunks rather than by Content-Length.
     */
    public static final String TRANSFER_CHUNKED = "chunked";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
    
    public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HOST_HEADER = "Host";
    public static final String USER_AGENT_HEADER = "User-Agent";
    
    /* SCHEMES */

    public static final String SCHEME_HTTP = "http";
    /**
     * Scheme names are lower case; ws and wss are the plain and TLS WebSocket schemes.
     */
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_WS = "ws";
    public static final String SCHEME_WSS = "wss";
    
    /* STATUS CODES */

    public static final int STATUS_PROXY_AUTH_REQUIRED = 407;
    /**
     * In HTTP, 204 and 304 responses carry no body, 100 and 101 are interim responses, and 101 is
     * the reply to a protocol upgrade.
     */
    public static final int STATUS_OK = 200;
    
    public static final int STATUS_NOT_MODIFIED = 304;
    public static final int STATUS_NO_CONTENT = 204;
    
    public static final int STATUS_RESET_CONTENT = 205;
    public static final int STATUS_CONTINUE = 100;
    
    public static final int STATUS_SWITCHING_PROTOCOLS = 101;
    /**
     * Location is a header name, even though it is grouped with the status codes; it carries the
     * target of a redirect.
     */
    public static final String LOCATION_HEADER = "Location";

    /**
     * This is the same number that SEGMENT_SIZE subtracts below, but SEGMENT_SIZE writes the
     * literal rather than this name, so changing this constant leaves the sizes unchanged.
     */
    public static final int CODE_52 = 52;
    public static final int MTU_SIZE = 1500;
    
    /**
     * 1500 - 52 = 1448.
     */
    public static final int SEGMENT_SIZE = MTU_SIZE - 52;
    /**
     * 1448 * 20 = 28960.
     */
    public static final int WINDOW_SIZE = SEGMENT_SIZE * 20;
    
    /**
     * 28960 / 20 = 1448, so the integer division is exact and this equals SEGMENT_SIZE.
     */
    public static final int PAYLOAD_SIZE = WINDOW_SIZE / 20;
    /**
     * Several of these names share one value, for example CODE_8_A, CODE_8_B and CODE_8_C are all
     * 8. Two of them cannot both be case labels in one switch, because duplicate constant labels
     * do not compile.
     */
    public static final int CODE_1_A = 1;
    
    public static final int CODE_8_A = 8;
    public static final int CODE_0_A = 0;
    public static final int CODE_1_B = 1;
    public static final int CODE_2_A = 2;
    public static final int CODE_4_A = 4;
    public static final int CODE_5_A = 5;
    public static final int CODE_6_A = 6;
    public static final int CODE_7_A = 7;
    public static final int CODE_8_B = 8;
    public static final int CODE_9_A = 9;
    public static final int CODE_10_A = 10;
    public static final int CODE_11_A = 11;
    public static final int CODE_12_A = 12;
    public static final int CODE_13_A = 13;
    public static final int CODE_14_A = 14;
    public static final int CODE_15_A = 15;
    public static final int CODE_17_A = 17;
    public static final int CODE_18_A = 18;
    public static final int CODE_19_A = 19;
    public static final int CODE_20_A = 20;
    public static final int CODE_21_A = 21;
    public static final int CODE_22_A = 22;
    public static final int CODE_23_A = 23;
    public static final int CODE_24_A = 24;
    public static final int CODE_26_A = 26;
    public static final int CODE_28_A = 28;
    public static final int CODE_32_A = 32;
    public static final int CODE_33_A = 33;
    public static final int CODE_34_A = 34;
    public static final int CODE_35_A = 35;
    public static final int CODE_36_A = 36;
    public static final int CODE_37_A = 37;
    public static final int CODE_39_A = 39;
    public static final int CODE_40_A = 40;
    public static final int CONSTANT_41_A = 41;
    public static final int CODE_42_A = 42;
    public static final int CODE_43_A = 43;
    public static final int CODE_45_A = 45;
    public static final int CODE_46_A = 46;
    public static final int CODE_47_A = 47;
    public static final int CODE_48_A = 48;
    public static final int CODE_49_A = 49;
    public static final int CODE_50_A = 50;
    public static final int CONSTANT_51 = 51;
    
    public static final int CONSTANT_60_A = 60;
    public static final int CODE_61_A = 61;
    public static final int CODE_75_A = 75;
    public static final int CODE_128_A = 128;

    public static final int CODE_0_B = 0;
    public static final int CONSTANT_129 = 129;
    public static final int CODE_131_A = 131;
    public static final int CODE_4_B = 4;
    public static final int CODE_5_B = 5;
    public static final int CODE_6_B = 6;
    public static final int CODE_7_B = 7;
    public static final int CODE_8_C = 8;
    public static final int CODE_9_B = 9;
    
    public static final int CODE_138_A = 138;
    public static final int CODE_139_A = 139;
    public static final int CODE_140_A = 140;
    public static final int CODE_10_B = 10;
    public static final int CODE_11_B = 11;
    public static final int CODE_12_B = 12;
    public static final int CODE_13_B = 13;
    
    public static final int CODE_14_B = 14;
    public static final int CODE_15_B = 15;
    public static final int CODE_16_A = 16;
    
    public static final int CODE_17_B = 17;
    public static final int CODE_18_B = 18;
    public static final int CODE_19_B = 19;
    public static final int CODE_20_B = 20;
    public static final int CODE_33_B = 33;
    
    public static final int CODE_21_B = 21;
    public static final int CODE_150_A = 150;
    
    public static final int CODE_23_B = 23;
    public static final int CODE_24_B = 24;
    
    public static final int CODE_153_A = 153;
    public static final int CODE_157_A = 157;
    public static final int CODE_158_A = 158;
    
    public static final int CODE_28_B = 28;
    public static final int CODE_29_A = 29;
    public static final int CODE_154_A = 154;
    public static final int CODE_159_A = 159;
    
    public static final int CODE_32_B = 32;
    public static final int CODE_34_B = 34;
    public static final int CODE_35_B = 35;
    public static final int CODE_36_B = 36;
    public static final int CODE_37_B = 37;
    public static final int CODE_38_A = 38;
    public static final int CODE_39_B = 39;
    public static final int CODE_40_B = 40;
    public static final int CONSTANT_41_B = 41;
    public static final int CODE_141_A = 141;
    public static final int CODE_48_B = 48;
    
    public static final int CONSTANT_49 = 49;
    public static final int CODE_50_B = 50;
    public static final int CODE_51_B = 51;
    public static final int CODE_52_B = 52;
    
    public static final int CODE_53_A = 53;
    public static final int CODE_54_A = 54;
    public static final int CODE_55_A = 55;
    public static final int CODE_170_A = 170;
    public static final int CODE_61_B = 61;
    
    public static final int CODE_82_A = 82;
    public static final int CODE_136_A = 136;
    
    public static final int CODE_155_A = 155;
    public static final int CODE_60_B = 60;
    
    public static final int CODE_65_A = 65;
    public static final int CODE_58_A = 58;
    public static final int CODE_59_A = 59;
    public static final int CODE_70_A = 70;
    public static final int CODE_73_A = 73;
    public static final int CODE_78_A = 78;
    
    public static final int CODE_66_A = 66;
    public static final int CODE_66_B = 66;
    public static final int CODE_83_A = 83;
    
    public static final int CODE_64_A = 64;
    public static final int CODE_79_A = 79;
    public static final int CONSTANT_69 = 69;
    public static final int CODE_148_A = 148;
    
    public static final int CODE_74_A = 74;
    public static final int CODE_75_B = 75;
    public static final int CODE_68_A = 68;
    public static final int CODE_71_A = 71;
    public static final int CODE_72_A = 72;
    
    public static final int CODE_63_A = 63;
    public static final int CODE_96_A = 96;
    public static final int CODE_99_A = 99;
    public static final int CODE_97_A = 97;
    public static final int CODE_100_A = 100;
    public static final int CODE_101_A = 101;
    public static final int CODE_98_A = 98;
    
    public static final int CODE_81_A = 81;
    public static final int CODE_80_A = 80;
    public static final int CODE_76_A = 76;
    public static final int CODE_62_A = 62;
    public static final int CODE_77_A = 77;
    public static final int CODE_135_A = 135;
    public static final int CODE_20_C = 20;
    /*
     * AMF0 types
     */

    public static final int AMF0_NUMBER_MARKER = 0X0;
    /**
     * Each AMF0 value starts with one of these marker bytes. AmfWriter emits them with writeByte
     * before the payload.
     */
    public static final int AMF0_BOOLEAN_MARKER = 0X1;
    public static final int AMF0_STRING_MARKER = 0X2;
    public static final int AMF0_OBJECT_MARKER = 0X3;
    public static final int AMF0_NULL_MARKER = 0X5;
    public static final int AMF0_UNDEFINED_MARKER = 0X6;
    /**
     * In AmfWriter a reference marker is followed by a 16-bit index into the object table, which
     * counts from 0 in the order objects were first written.
     */
    public static final int AMF0_REFERENCE_MARKER = 0X7;
    public static final int AMF0_ECMA_ARRAY_MARKER = 0X8;
    /**
     * The end marker closes an object only after an empty property name, so the tail of every
     * object is the three bytes 00 00 09.
     */
    public static final int AMF0_OBJECT_END_MARKER = 0X9;
    public static final int AMF0_STRICT_ARRAY_MARKER = 0XA;
    public static final int AMF0_DATE_MARKER = 0XB;
    public static final int AMF0_LONG_STRING_MARKER = 0XC;
    public static final int AMF0_UNSUPPORTED_MARKER = 0XD;
    public static final int AMF0_XML_DOCUMENT_MARKER = 0XF;
    public static final int AMF0_TYPED_OBJECT_MARKER = 0X10;
    /**
     * This is the content type for HTTP bodies carrying AMF packets.
     */
    public static final String MIME_TYPE_AMF = "application/x-amf";
    /**
     * These bound the 29-bit signed integer range of AMF3: MAX is 268,435,455 (2^28 - 1), and MIN,
     * read as a Java int, is 0xF0000000 = -268,435,456 (-2^28). In AMF3, integers outside this
     * range are sent with the double marker.
     */
    public static final int MAX_INT29 = 0X0FFFFFFF;
    public static final int MIN_INT29 = 0XF0000000;
    /**
     * In AMF0, 0x11 switches to AMF3: the value after this marker is encoded in AMF3.
     */
    public static final int AMF0_AVMPLUS_SWITCH_MARKER = 0X11;
    /*
     * AMF3 types
     */
    public static final int AMF3_UNDEFINED_MARKER = 0X0;
    /**
     * AMF3 markers are numbered separately from AMF0, so 0x02 means false here but string in AMF0.
     * False and true are encoded in the marker itself and have no payload.
     */
    public static final int AMF3_NULL_MARKER = 0X1;    
    public static final int AMF3_FALSE_MARKER = 0X2;

    public static final int AMF3_TRUE_MARKER = 0X3;
    public static final int AMF3_INTEGER_MARKER = 0X4;
    public static final int AMF3_DOUBLE_MARKER = 0X5;
    public static final int AMF3_STRING_MARKER = 0X6;
    /**
     * AMF3 has two XML markers, 0x07 and 0x0B, which are distinct types.
     */
    public static final int AMF3_XML_DOCUMENT_MARKER = 0X07;
    public static final int AMF3_DATE_MARKER = 0X08;
    public static final int AMF3_ARRAY_MARKER = 0X09;
    public static final int AMF3_OBJECT_MARKER = 0X0A;
    public static final int AMF3_XML_MARKER = 0X0B;
    public static final int AMF3_BYTE_ARRAY_MARKER = 0X0C;
    /**
     * This is the content type for a single AMF3-encoded object.
     */
    public static final String MIME_TYPE_AMF3_OBJECT = "application/x-amf3-object";
}
