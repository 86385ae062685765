package com.xk72.charles.command;

import com.proxy.charles.SessionStore;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts session files: <code>convert &lt;input&gt;... &lt;output&gt;</code>. Each input may be in
 * any format that can be opened (chosen by its extension); with several inputs their transactions
 * are merged. The output format follows the output file's extension.
 */
public class ConvertCommand extends Command {
    private final String[] args;

    public ConvertCommand(String[] args) {
        this.args = args;
    }

    @Override
    protected int execute() throws IOException {
        // At least one input and the output are needed.
        if (args.length < 2) {
            System.err.println("Usage: convert <input file>... <output file>");
            return 1;
        }

        final List<File> inputs = new ArrayList<>();
        // Every argument but the last is an input. All are checked before any is read, so an input
        // that is not a file stops the command before any work is done.
        for (int i = 0; i < args.length - 1; i++) {
            final File input = new File(args[i]);
            if (!input.isFile()) {
                System.err.println("Input file not found: " + input);
                return 1;
            }
            inputs.add(input);
        }
        final File output = new File(args[args.length - 1]);

        final SessionStore store = context.getFileManager();
        final Collection<Session> sessions = store.importSessions(inputs);
        final Session session;
        // A single session is saved as it is. Several are merged into a new one in the order the
        // collection yields them.
        if (sessions.size() == 1) {
            session = sessions.iterator().next();
        } else {
            session = new Session();
            for (Session imported : sessions) {
                session.addSession(imported);
            }
        }

        // A false result is taken to mean the output extension matches no known format.
        if (!store.saveSession(session, output)) {
            System.err.println("Unsupported output format: " + output.getName());
            return 1;
        }
        return 0;
    }
}
