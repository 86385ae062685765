/*
 * Command-line entry point that parses the arguments, builds and initialises a CharlesContext, and
 * runs any one-shot headless command. It then continues through registration, startup settings and
 * opening session files. start fixes the order: logging is configured before parsing, headless
 * mode is decided before the context exists, and init precedes any command. The context is started
 * before startup settings are applied and files are loaded. Protected hooks let a subclass replace
 * the context or change individual stages, and flags set during parsing are held in fields that
 * later stages read.
 */
package com.proxy.charles;

import com.xk72.charles.command.Command;
import com.xk72.charles.command.ConvertCommand;
import com.xk72.charles.command.SSLCertificateCommand;
import com.xk72.charles.command.VersionCommand;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {

    /**
     * Plain words from the command line, later loaded as session files by openFiles.
     */
    private List<String> commandArgs;
    /**
     * True when a command or -headless asked for it; otherwise start fills it in from
     * GraphicsEnvironment.
     */
    protected boolean headless;
    /**
     * Set by -throttling; applyStartupSettings enables throttling when either this flag or the
     * saved startup setting is true.
     */
    private boolean throttling;
    private Command command;

    static final Logger LOG = Logger.getLogger("com.xk72");

    protected Main() {
    }

    /**
     * Scans args left to right. Words not starting with '-', and every argument after '--', are
     * plain words. 'convert' and 'ssl' take all later arguments for their command and end parsing;
     * other words are collected. Example: ['-headless', 'a.chls', 'convert', 'x', 'y'] sets
     * headless, collects 'a.chls' and builds a ConvertCommand with ['x', 'y']. An unknown option,
     * or -config without a value, prints an error and exits with status 1.
     */
    private void parseArgs(String[] args) {
        commandArgs = new ArrayList<>();
        boolean parseArgs = true;
        for (int i = 0; i < args.length; i++) {
            String arg;
            // After '--' even words beginning with '-' land in this branch, so a file whose name
            // starts with '-' can still be passed.
            if (!(arg = args[i]).startsWith("-") || !parseArgs) {
                if ("convert".equals(arg)) {
                    headless = true;
                    command = new ConvertCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    return;
                }
                if ("ssl".equals(arg)) {
                    headless = true;
                    command = new SSLCertificateCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    return;
                } else
                    commandArgs.add(args[i]);
            }
            else if ("--".equals(arg)) {
                parseArgs = false;
            }
            else if ("-config".equals(arg)) {
                if (i + 1 < args.length) {
                    System.setProperty("charles.config", args[i + 1]);
                    // the config path is consumed here and is not a file to open
                    i++;
                }
                else {
                    System.err.println("Invalid command line arguments: -config must be followed by the path to a config file");
                    System.exit(1);
                }
            }
            else if ("-headless".equals(arg)) {
                headless = true;
            }
            else if ("-throttling".equals(arg)) {
                throttling = true;
            }
            else if ("-version".equals(arg) || "-v".equals(arg)) {
                headless = true;
                command = new VersionCommand();
                return;
            }
            else {
                System.err.println("Unsupported command line argument: " + arg);
                System.exit(1);
            }
        }
    }

    /**
     * Subclass hook for supplying a different context type; start calls it once.
     */
    protected CharlesContext createContext() {
        return new CharlesContext();
    }

    public static void main(String[] args) {
        Main main = new Main();
        main.start(args);
    }

    protected final void start(String[] args) {
        // configure logging
        configureLogging();
        // parse args
        parseArgs(args);
        // The property is set before the context is created, because AWT reads java.awt.headless
        // when it first initialises. When nothing requested headless mode, the flag still follows
        // the environment.
        if (headless) System.setProperty("java.awt.headless", "true");
        else this.headless = GraphicsEnvironment.isHeadless();

        CharlesContext context = createContext();
        onStartup();
        // init runs before any command so that the command receives a ready context.
        context.init();

        // run any headless command
        if (command != null) {
            command.setContext(context);
            command.run();
        }

        // check for registration
        RegistrationConfiguration registrationConfiguration = context.getConfiguration().getRegistrationConfiguration();
		String name = registrationConfiguration.getName();
		String key = registrationConfiguration.getKey();
        // Registration is attempted only when both name and key are non-null and non-empty.
        if (name != null && key != null && name.length() > 0 && key.length() > 0) {
            Registration.register(name, key);
        }

        onContextReady(context);

        // An unregistered run prints the notice and pauses for about ten seconds before the
        // context is started.
        if (!Registration.isRegistered()) showSharewareNotice();
        else checkRegistration();

        context.start();

        applyStartupSettings(context);

        openFiles(context, commandArgs);
    }

    /**
     * Each path is loaded as a session. An IOException is printed and the loop moves on to the
     * next file; other exceptions are not caught here.
     */
    protected void openFiles(CharlesContext context, List<String> files) {
        // attempt to open any files passed as params
        for (String s : files) {
            try {
                context.getFileManager().loadSession(new File(s));
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Loads charles-logging.properties from the classpath only when neither standard
     * java.util.logging config property is set, so a user-supplied configuration takes precedence.
     * A missing resource is skipped. If reading fails, the stream is closed, any close error is
     * attached as suppressed, and the failure is rethrown; IOExceptions end up printed instead of
     * stopping startup.
     */
    private static void configureLogging() {
        if(
                System.getProperty("java.util.logging.config.class") == null &&
                        System.getProperty("java.util.logging.config.file") == null) {
            try {
                InputStream systemResourceAsStream = ClassLoader.getSystemResourceAsStream("charles-logging.properties");
                try {
                    if(systemResourceAsStream != null) LogManager.getLogManager().readConfiguration(systemResourceAsStream);
                } catch (Throwable logging) {
                    if(systemResourceAsStream != null) try {
                        systemResourceAsStream.close();
                    } catch (Throwable logging2) {
                        logging.addSuppressed(logging2);
                    }
                    throw logging;
                }
                if(systemResourceAsStream != null) systemResourceAsStream.close();
            } catch(IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    protected void onStartup() {
    }

    protected void onContextReady(CharlesContext context) {
    }

    /**
     * Applies the saved logging level, then registers LogLevelListener so that later loggingLevel
     * changes take effect. It also enables throttling when the saved setting or -throttling asks
     * for it, and runs the update check when that is enabled.
     */
    protected void applyStartupSettings(CharlesContext context) {
        // apply startup config options
        StartupConfiguration startupConfiguration = context.getConfiguration().getStartupConfiguration();

        if (startupConfiguration.getLoggingLevel() != null) {
            LOG.setLevel(startupConfiguration.getLoggingLevel());
        }
        startupConfiguration.addPropertyChangeListener("loggingLevel", new LogLevelListener(this));

        if (startupConfiguration.isThrottling() || throttling) {
            context.getProxyManager().setThrottlingEnabled(true);
        }

        if (startupConfiguration.isCheckUpdates()) checkForUpdates(startupConfiguration);
    }

    /**
     * Checks only when no previous check is recorded or the last one is older than four days, and
     * then records the current time. Example: with the last check five days ago, d (now minus
     * 345,600,000 ms) is later, so before(d) is true and a check runs.
     */
    private static void checkForUpdates(StartupConfiguration configuration) {
        StartupConfiguration startupConfiguration;
        // check for updates every four days
        Date d = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 4);
        if ((startupConfiguration = configuration).getLastCheckUpdates() == null || startupConfiguration.getLastCheckUpdates().before(d)) {
            UpdateChecker.checkForUpdates(false);
            startupConfiguration.setLastCheckUpdates(new Date());
        }
    }

    protected void checkRegistration() {
        System.out.println("Registered to: " + Registration.getRegisteredName());
    }

    protected void showSharewareNotice() {
        System.out.println("Charles is shareware. If you continue using Charles you must pay the shareware fee.");
        try {
            // Blocks the calling thread for 10123 ms; an interrupt ends the pause early and is
            // swallowed.
            Thread.sleep(10123);
        } catch (InterruptedException ignored) {
        }
    }
}
