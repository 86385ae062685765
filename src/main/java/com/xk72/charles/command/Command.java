package com.xk72.charles.command;

import com.proxy.charles.CharlesContext;

/**
 * A command given on the command line. Main hands it the context once that is initialised and then
 * calls {@link #run()}, which runs {@link #execute()} and ends the process with its exit status.
 */
public abstract class Command implements Runnable {
    /**
     * Null until Main calls setContext. Subclasses read it in execute.
     */
    protected CharlesContext context;

    public void setContext(CharlesContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        int status;
        try {
            status = execute();
        } catch (Exception e) {
            // An exception without a message is printed by its toString, which names its class.
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            status = 1;
        }
        // Always ends the process, also on success, so run never returns.
        System.exit(status);
    }

    /**
     * Does the work of the command.
     *
     * @return the exit status: 0 on success
     */
    protected abstract int execute() throws Exception;
}
