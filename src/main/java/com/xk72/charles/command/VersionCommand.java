package com.xk72.charles.command;

/**
 * Prints the version name read from init.properties.
 */
public class VersionCommand extends Command {

    @Override
    protected int execute() {
        // Needs the context, which Main sets before run.
        System.out.println(context.getVersionName());
        return 0;
    }
}
