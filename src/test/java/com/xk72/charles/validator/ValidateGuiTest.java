package com.xk72.charles.validator;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.validator.ValidatorServer;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static com.xk72.charles.gui.GuiProgram.showInSession;
import static org.junit.jupiter.api.Assertions.*;

class ValidateGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void validateSendsTheResponseToTheValidatorAndShowsItsResults() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/html", "<html><body><p>unclosed</body></html>"));
        ValidatorServer validator = new ValidatorServer(0);
        validator.start();
        String previous = System.getProperty("charles.validator.markup.url");
        System.setProperty("charles.validator.markup.url", "http://127.0.0.1:" + validator.getPort() + "/nu/");
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/validate/page.html", proxy());
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/validate/page.html".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(recorded, "recorded response");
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
}
