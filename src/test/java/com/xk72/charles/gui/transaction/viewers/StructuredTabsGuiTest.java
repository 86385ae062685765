package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.HeadlessProgram;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.session.TransactionDescriber;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JSON Text tab and the XML tree tab of recorded responses (an XML-RPC call shows its method there); the SWF and FLV tabs and the SWF's description show
 * their header summaries.
 */
class StructuredTabsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void jsonTextAndXmlTreeTabs() throws Exception {
        Component json = showResponse("/structured/json", "application/json", "{\"textKey\":[1,\"textValue\"]}", "JSON Text");
        GuiProgram.assertShows(json, "\"textKey\"", "\"textValue\"");
        Component xml = showResponse("/structured/RPC2", "text/xml",
            "<methodCall><methodName>examples.getStateName</methodName><params><param><value><i4>41</i4></value></param></params></methodCall>", "XML");
        GuiProgram.assertShows(xml, "methodName", "examples.getStateName");
    }

    @Test
    void swfAndFlvHeadersShown() throws Exception {
        // FWS, version 9, length, RECT 0..11000 x 0..8000 twips (550x400), 24 fps, 3 frames, End tag
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        byte[] rect = rect(0, 11000, 0, 8000);
        // RECT is 5 + 4 × 15 = 65 bits, padded to 72, so 9 bytes. Length is 8 + 9 + 4 + 2 = 23.
        // Only the low byte of the little-endian length is set, so this holds while the length
        // stays under 256.
        int length = 8 + rect.length + 4 + 2;
        swf.write(new byte[]{'F', 'W', 'S', 9, (byte) length, 0, 0, 0});
        swf.write(rect);
        // Frame rate 8.8 fixed-point little-endian: 0, 24 is 24.0 fps. Frame count 3, 0 is 3. The
        // last two zero bytes are the End tag.
        swf.write(new byte[]{0, 24, 3, 0, 0, 0});
        GuiProgram.assertShows(showResponse("/movies/header.swf", "application/x-shockwave-flash", swf.toByteArray(), "SWF"), "550", "400", "Frame Rate");
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/movies/header.swf".equals(t.getPath()));
        assertEquals("550x400 v9 24fps", TransactionDescriber.describe(recorded));

        // FLV version 1 with audio and video, header size 9, then the first PreviousTagSize 0
        byte[] flv = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
        GuiProgram.assertShows(showResponse("/movies/header.flv", "video/x-flv", flv, "FLV"), "Version:", "Audio/Video");
    }

    /**
     * A SWF RECT: 5 bits giving the field size, then xmin, xmax, ymin, ymax in that many bits, padded to a byte.
     */
    private static byte[] rect(int... values) {
        // Every value must be non-negative and fit in 15 bits. A longer binary string is not cut
        // by %15s and would shift every later field.
        int bits = 15;
        // The field size itself goes in 5 bits: 15 becomes 01111.
        StringBuilder s = new StringBuilder(String.format("%5s", Integer.toBinaryString(bits)).replace(' ', '0'));
        for (int v : values) {
            s.append(String.format("%" + bits + "s", Integer.toBinaryString(v)).replace(' ', '0'));
        }
        // Zero bits pad the last byte.
        while (s.length() % 8 != 0) {
            s.append('0');
        }
        byte[] out = new byte[s.length() / 8];
        for (int i = 0; i < out.length; i++) {
            // Parsing 8 bits gives 0..255; the cast wraps values above 127 into negative bytes.
            out[i] = (byte) Integer.parseInt(s.substring(i * 8, i * 8 + 8), 2);
        }
        return out;
    }

    /**
     * Records a response with the body, selects it in the session window and picks the Response side's viewer tab.
     */
    static Component showResponse(String path, String contentType, String body, String tab) throws Exception {
        return showResponse(path, contentType, body.getBytes(StandardCharsets.UTF_8), tab);
    }

    static Component showResponse(String path, String contentType, byte[] body, String tab) throws Exception {
        // A null request body makes this a GET.
        ViewerFamiliesGuiTest.exchange(path, null, null, contentType, body);
        ViewerFamiliesGuiTest.show(path, "Response", tab);
        return GuiProgram.onEdt(() -> GuiProgram.viewerTabs("Response").getSelectedComponent());
    }
}
