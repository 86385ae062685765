/*
 * Drives the Rewrite settings dialog on the Swing event thread to export one added rule set to a
 * temporary XML file, then import that file again, and checks the imported copy in the live
 * configuration. The configuration's set list and enabled flag are copied first and put back in
 * the finally block, so the shared program state is left as it was for the other GUI tests.
 */
package com.xk72.charles.tools.rewrite;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.GuiProgram;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

class RewriteImportExportGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    /**
     * A rule set exported from the Rewrite settings to an XML file comes back whole through Import.
     */
    @Test
    void ruleSetExportedAndImportedAsXml() throws Exception {
        RewriteTool tool = CharlesContext.getInstance().getTool(RewriteTool.class);
        RewriteConfiguration config = (RewriteConfiguration) tool.getConfiguration();
        // A copy, so its size stays the count from before the test: the added set then sits at
        // index sets.size() and the imported copy comes after it.
        List<RewriteSet> sets = new ArrayList<>(config.getSets());
        boolean enabled = config.isToolEnabled();
        RewriteSet set = new RewriteSet().name("exported set");
        RewriteRule rule = new RewriteRule();
        rule.setRuleType(RewriteRule.TYPE_HEADER_ADD);
        rule.setMatchRequest(true);
        rule.setNewHeader("X-Exported");
        rule.setNewValue("yes");
        set.addRule(rule);
        File file = Files.createTempDirectory("rewrite").resolve("sets.xml").toFile();
        try {
            // Added straight into the configuration's own list, so the table waited for below has
            // exactly one row more than before.
            config.getSets().add(set);
            JDialog dialog = open("Tools", "Rewrite\u2026");
            onEdt(() -> {
                // the sets table, and so its Export button, is enabled only with the tool
                button(dialog, "Enable Rewrite").setSelected(true);
                JTable table = showing(dialog, JTable.class, t -> t.getRowCount() == sets.size() + 1);
                // Selects that last row; with two earlier sets the table must show three rows, and
                // row 2 is selected.
                table.setRowSelectionInterval(sets.size(), sets.size());
                return null;
            });
            chooseFile(dialog, onEdt(() -> setsButton(dialog, "Export")), file);
            assertTrue(file.length() > 0, "sets written");
            // Importing the same file adds a second set, next to the one that was exported.
            chooseFile(dialog, onEdt(() -> setsButton(dialog, "Import")), file);
            close(dialog, "OK");

            // Counts the earlier sets, the added set and its imported copy, so two earlier sets
            // give four.
            assertEquals(sets.size() + 2, config.getSets().size());
            RewriteSet imported = config.getSets().get(config.getSets().size() - 1);
            assertEquals("exported set", imported.getName());
            assertEquals(1, imported.getRules().size());
            assertEquals(RewriteRule.TYPE_HEADER_ADD, imported.getRules().get(0).getRuleType());
            assertEquals("X-Exported", imported.getRules().get(0).getNewHeader());
            assertEquals("yes", imported.getRules().get(0).getNewValue());
        } finally {
            // Refills the same list object rather than replacing it, and then calls tool.update()
            // with the restored state.
            config.getSets().clear();
            config.getSets().addAll(sets);
            config.setToolEnabled(enabled);
            tool.update();
        }
    }

    /**
     * The button of the sets table's button panel (beside its Add button), not the dialog's own Import/Export.
     */
    private static javax.swing.AbstractButton setsButton(JDialog dialog, String text) {
        // Takes the first showing button with that text whose parent also holds a button labelled
        // Add, which tells the sets table's panel apart from other Import and Export buttons in
        // the dialog.
        for (javax.swing.AbstractButton b : GuiProgram.find(dialog.getContentPane(), javax.swing.AbstractButton.class)) {
            if (text.equals(b.getText()) && b.isShowing() && GuiProgram.find(b.getParent(), javax.swing.AbstractButton.class).stream().anyMatch(o -> "Add".equals(o.getText()))) {
                return b;
            }
        }
        throw new AssertionError("no sets table button " + text);
    }
}
