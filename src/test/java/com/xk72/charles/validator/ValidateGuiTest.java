package com.xk72.charles.validator;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.validator.ValidatorServer;

import static org.junit.jupiter.api.Assertions.*;

class ValidateGuiTest {

    private static CharlesFrame frame;
    private static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // the shared harness is package-private in com.xk72.charles.gui
        Class<?> program = Class.forName("com.xk72.charles.gui.GuiProgram");
        Method start = program.getDeclaredMethod("start");
        start.setAccessible(true);
        frame = (CharlesFrame) start.invoke(null);
        Method port = program.getDeclaredMethod("proxyPort");
        port.setAccessible(true);
        proxyPort = (Integer) port.invoke(null);
    }

    @Test
    void validateSendsTheResponseToTheValidatorAndShowsItsResults() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/html", "<html><body><p>unclosed</body></html>"));
        ValidatorServer validator = new ValidatorServer(0);
        validator.start();
        String previous = System.getProperty("charles.validator.markup.url");
        System.setProperty("charles.validator.markup.url", "http://127.0.0.1:" + validator.getPort() + "/nu/");
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/validate/page.html",
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            Transaction page = null;
            for (int i = 0; i < 100 && page == null; i++) {
                Thread.sleep(100);
                TransactionCollector collector = new TransactionCollector();
                collector.collect(CharlesContext.getInstance().getProxyManager().getSession());
                for (Transaction transaction : collector.getTransactions()) {
                    if ("/validate/page.html".equals(transaction.getPath()) && transaction.getResponseStatus() == 200) {
                        page = transaction;
                    }
                }
            }
            assertNotNull(page, "recorded response");
            Transaction recorded = page;
            onEdt(() -> {
                assertTrue(showInSession(recorded));
                frame.getActionSwitchboard().validateAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Validate"));
                return null;
            });

            ValidatorTransaction result = null;
            for (int i = 0; i < 150 && result == null; i++) {
                Thread.sleep(100);
                result = onEdt(() -> {
                    for (ValidatorSessionFrame results : find(frame.getContentPane(), ValidatorSessionFrame.class)) {
                        List<ValidatorTransaction> found = new ArrayList<>();
                        collectValidated(results.getSession(), found);
                        for (ValidatorTransaction transaction : found) {
                            if (transaction.getSource() == recorded && transaction.isComplete()) {
                                return transaction;
                            }
                        }
                    }
                    return null;
                });
            }
            assertNotNull(result, "the validation in the results window");
            assertFalse(result.isFailed(), "validator reached");
            assertFalse(result.isValid());
            assertTrue(result.getErrorCount() > 0, "errors");
            String message = result.getErrors().get(0).getMessage();

            ValidatorTransaction shown = result;
            onEdt(() -> find(frame.getContentPane(), ValidatorSessionFrame.class).get(0).select(shown));
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < 50 && cells.stream().noneMatch(text -> text.contains(message)); i++) {
                Thread.sleep(100);
                cells = onEdt(() -> {
                    List<String> texts = new ArrayList<>();
                    for (JTreeTable table : find(find(frame.getContentPane(), ValidatorSessionFrame.class).get(0), JTreeTable.class)) {
                        for (int r = 0; r < table.getRowCount(); r++) {
                            for (int c = 0; c < table.getColumnCount(); c++) {
                                texts.add(String.valueOf(table.getValueAt(r, c)));
                            }
                        }
                    }
                    return texts;
                });
            }
            assertTrue(cells.stream().anyMatch(text -> text.contains(message)), "the error shown: " + message + " in " + cells);
        } finally {
            if (previous == null) {
                System.clearProperty("charles.validator.markup.url");
            } else {
                System.setProperty("charles.validator.markup.url", previous);
            }
            validator.stop();
            server.stop(0);
            // the next tests act on the recording session's window
            onEdt(() -> {
                frame.bringToFront(frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession()));
                return null;
            });
        }
    }

    private static void collectValidated(ModelNode node, List<ValidatorTransaction> found) {
        if (node instanceof ValidatorTransaction) {
            found.add((ValidatorTransaction) node);
        }
        for (ModelNode child : node.getChildren()) {
            collectValidated(child, found);
        }
    }

    /**
     * Brings the recording session's window to the front and selects the transaction in it, as a click in its tree does.
     */
    private static boolean showInSession(Transaction transaction) {
        SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
        frame.bringToFront(session);
        return session.select(transaction);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
