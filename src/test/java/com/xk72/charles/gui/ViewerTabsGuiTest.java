/*
 * Checks that the request and response panes of the session window pick and fill the viewer tab
 * matching a transaction's content type. Response tests run a local server that answers with a
 * chosen type and body and record a request to it through the proxy. Request tests post a body of
 * the type through the proxy. show() then waits for the transaction, selects it in the recording
 * session and polls until the side's tab pane shows the expected tab. It hands back that tab's
 * component for the test to search for text, measure or paint.
 */
package com.xk72.charles.gui;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.assertShows;
import static com.xk72.charles.gui.GuiProgram.paint;
import static com.xk72.charles.gui.GuiProgram.pick;
import static com.xk72.charles.gui.GuiProgram.tabTitles;
import static com.xk72.charles.gui.GuiProgram.viewerTabs;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Each viewer family shows a recorded transaction of its content type: the transaction is selected in the session
 * window and the tab the viewer pane selects is read.
 */
class ViewerTabsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void textAndHeadersViewers() throws Exception {
        // text/plain has no viewer of its own type: the pane shows the tab the user picked last, else the first; the
        // user picks Headers, then Text
        showResponse("/viewers/text", "text/plain", "plain words shown".getBytes(StandardCharsets.UTF_8), null);
        assertShows(pick("Response", "Headers"), "text/plain");
        assertShows(pick("Response", "Text"), "plain words shown");
    }

    @Test
    void chartTabDrawsTheTransaction() throws Exception {
        showResponse("/viewers/chart", "text/plain", "charted".getBytes(StandardCharsets.UTF_8), null);
        Component chart = GuiProgram.onEdt(() -> {
            // The Chart tab is selected by its title in the current view panel's tab pane, not
            // through show().
            JTabbedPane tabs = (JTabbedPane) GuiProgram.session().getCurrentViewPanel().getComponent();
            tabs.setSelectedIndex(tabs.indexOfTab("Chart"));
            return tabs.getSelectedComponent();
        });
        paint(chart);
    }

    @Test
    void jsonViewer() throws Exception {
        // A JSON body is expected to make the response pane select the JSON tab.
        Component shown = showResponse("/viewers/json", "application/json", "{\"jsonKey\":\"jsonValue\"}".getBytes(StandardCharsets.UTF_8), "JSON");
        assertShows(shown, "jsonKey");
    }

    @Test
    void xmlViewer() throws Exception {
        Component shown = showResponse("/viewers/xml", "text/xml", "<root><xmlChild>xmlText</xmlChild></root>".getBytes(StandardCharsets.UTF_8), "XML Text");
        assertShows(shown, "xmlChild");
    }

    @Test
    void imageViewer() throws Exception {
        // A 7 by 5 image whose pixels are all zero; only its width of 7 is checked below.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Component shown = showResponse("/viewers/image", "image/png", png.toByteArray(), "Image");
        // the viewer fills its tab after the tab is shown
        assertTrue(GuiProgram.await(() -> shown instanceof ImagePanel || !GuiProgram.find((Container) shown, ImagePanel.class).isEmpty()), "image shown");
        ImagePanel panel = GuiProgram.onEdt(() -> shown instanceof ImagePanel ? (ImagePanel) shown : GuiProgram.find((Container) shown, ImagePanel.class).get(0));
        // The panel's preferred width without its left and right insets must equal the image's 7
        // pixels.
        assertEquals(7, panel.getPreferredSize().width - panel.getInsets().left - panel.getInsets().right);
        paint(shown);
    }

    @Test
    void formViewer() throws Exception {
        post("/viewers/form", "application/x-www-form-urlencoded", "formField=formValue");
        assertShows(show("/viewers/form", "Request", "Form"), "formValue");
    }

    @Test
    void multipartViewer() throws Exception {
        post("/viewers/multipart", "multipart/form-data; boundary=r2bound",
            "--r2bound\r\nContent-Disposition: form-data; name=\"partName\"\r\n\r\npartValue\r\n--r2bound--\r\n");
        assertShows(show("/viewers/multipart", "Request", "Multipart"), "partName");
    }

    private static void post(String path, String contentType, String body) throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "posted"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // The request goes through GuiProgram.proxy() so that it passes through the proxy and
            // is recorded.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(GuiProgram.proxy());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // Asking for the response code sends the request and waits for the server's 200.
            assertEquals(200, connection.getResponseCode());
            // The response is read to the end before the server is stopped in finally.
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Records a response of the type, selects its transaction in the session window and gives the component of the
     * response tab shown, after checking that tab's title.
     */
    private static Component showResponse(String path, String contentType, byte[] body, String expectedTab) throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is declared as the body's size, so the server sends a fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            GuiProgram.record(server, path);
            // The transaction is shown before the server stops in finally.
            return show(path, "Response", expectedTab);
        } finally {
            server.stop(0);
        }
    }

    private static Component show(String path, String side, String expectedTab) throws Exception {
        // The transaction must have response headers, so the response side has content to show
        // when it is selected.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        assertTrue(GuiProgram.onEdt(() -> GuiProgram.session().select(recorded)), "selected " + path);
        // the expected tab's own component, taken while it shows: a later update of the transaction may build the
        // pane's tabs again
        AtomicReference<Component> shown = new AtomicReference<>();
        assertTrue(GuiProgram.await(() -> {
            JTabbedPane viewers = GuiProgram.sideTabs(side);
            // With no expected tab, any selected tab counts. Otherwise the selected tab's title
            // must equal the expected one.
            boolean showing = viewers != null && viewers.getSelectedIndex() >= 0 && (expectedTab == null || expectedTab.equals(viewers.getTitleAt(viewers.getSelectedIndex())));
            // The component is stored only while the expected tab shows, and cleared otherwise, so
            // a stale component from an earlier check is never returned.
            shown.set(showing ? viewers.getSelectedComponent() : null);
            return showing;
        }), side + " shows the " + expectedTab + " tab, has " + tabTitles(side) + " shows " + GuiProgram.onEdt(() -> viewerTabs(side).getTitleAt(viewerTabs(side).getSelectedIndex())));
        return shown.get();
    }
}
