/*
 * Provides a read-only, monospaced text panel that puts a timestamp before each line it shows.
 * Lines arrive through println or, after attachToStdOutAndErr, from everything written to standard
 * output and error. Every writer and the Clear action lock on logPane, so appends and clears do
 * not interleave.
 */
package com.xk72.charles.gui.frames;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.ActionProvider;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogFrame extends SavableJPanel {
    /**
     * The level LogPopupListener sets when debug logging is switched on.
     */
    public static final Level debugLevel = Level.FINE;

    /**
     * Shared with LogOutputStream so both paths stamp lines with the same year-to-second format.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    final JTextArea logPane;

    public LogFrame(String title) {
        super(title);

        StartupConfiguration configuration;

        configuration = CharlesContext.getInstance().getConfiguration().getStartupConfiguration();

        logPane = new JTextArea();
        logPane.setEditable(false);
        UIUtils.styleEditorTextComponent(logPane);
        logPane.setFont(UIUtils.getMonospacedFont());
        logPane.addMouseListener(new LogPopupListener(this, configuration));

        JScrollPane scrollPane;
        UIUtils.clearScrollPaneBorder(scrollPane = new JScrollPane(logPane));
        add(scrollPane, BorderLayout.CENTER);

        setCloseAction(new AbstractAction("Close " + title) {
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    public Component getInitialFocusComponent() {
        return logPane;
    }

    public void println(String message) {
        synchronized (logPane) {
            // Each message becomes one line: the timestamp, a tab, then the text.
            logPane.append(sdf.format(new Date()) + "\t" + message + "\n");
        }
    }

    public void attachToStdOutAndErr() {
        // Output still reaches the previous streams, since each tee writes to both the old stream
        // and the log.
        System.setOut(new PrintStream(new com.xk72.charles.lib.TeeOutputStream(System.out, new LogOutputStream(this))));
        System.setErr(new PrintStream(new com.xk72.charles.lib.TeeOutputStream(System.err, new LogOutputStream(this))));
    }

    protected void saveToFile(File file) {
        // saving to a file is not supported
    }

    public void switchActions(ActionProvider f) {
        super.switchActions(f);
        f.getAction("clear").setAction(new AbstractAction("Clear " + getTitle()) {
            public void actionPerformed(ActionEvent e) {
                synchronized (logPane) {
                    logPane.setText("");
                }
            }
        });
    }
}
