/*
 * Holds the one application context: it loads version data and configuration, opens the password
 * and file stores, builds the SSL and proxy managers, then starts tools and system proxy settings
 * and tears them down on exit. The constructor stores itself in a static field and throws on a
 * second construction, so getInstance() returns the first context built. init() must run before
 * start(), because start() uses the proxy manager and configuration that init() creates. exit()
 * asks each registered ExitListener in turn; if none vetoes, stop() disables system proxies, saves
 * configuration and finishes background work before the JVM exits.
 */
package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.extension.ExportExtensionPoint;
import com.xk72.charles.extension.ExtensionPointFactory;
import com.xk72.charles.extension.ImportExtensionPoint;
import com.xk72.charles.extension.ProtocolExtensionPoint;
import com.xk72.charles.extension.ThemeExtensionPoint;
import com.xk72.charles.extension.ToolExtensionPoint;
import com.xk72.charles.ssl.BrowserFactory;
import com.xk72.charles.ssl.PasswordPrompter;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.DirectoryFileStore;
import com.xk72.charles.store.KeyedFileStore;
import com.xk72.charles.store.KeystorePasswordStore;
import com.xk72.charles.store.MemoryPasswordStore;
import com.xk72.charles.store.PasswordStore;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.lib.ResourceBundleWrapper;
import com.xk72.util.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext {
    private static final Logger log = Logger.getLogger(CharlesContext.class.getName());

    private final static String PROTOCOL_PACKAGE = "com.xk72.charles.protocols";

    private String versionName;  

    /**
     * Comma- or space-separated class names read from the bundled properties in loadVersionInfo();
     * a "-" token becomes a null separator entry in the resulting tool list.
     */
    private String userToolClasses;
    private String proxyToolClasses;

    /**
     * Null until init() loads it; the profile, tool and deployment methods dereference it
     * directly.
     */
    private CharlesConfiguration configuration;
    /**
     * Runs during construction, before the subclass constructor body and before the instance
     * check. An override of createServices() therefore cannot rely on the subclass's own
     * fields.
     */
    private final SessionStore fileManager = createServices();
    /**
     * Created by initProxyManager() during init() and started in start().
     */
    private ProxyManager proxyManager;
    /**
     * Holds only non-null tools, in load order: proxy tools, then user tools, then provider tools;
     * userTools and proxyTools may also hold null entries that act as separators.
     */
    private List<CharlesTool> allTools;
    private List<CharlesTool> userTools;
    private List<CharlesTool> proxyTools;

    /**
     * Set by the constructor and never cleared here, so it also exposes a context whose init() has
     * not yet run.
     */
    protected static CharlesContext instance;
    private ResourceBundle bundle;

    private boolean exiting;

    /**
     * Created lazily by addListener(); every access goes through this object's monitor.
     */
    private List<ExitListener> listeners;

    private SSLManager sslManager;
    private PasswordStore passwordStore;
    private KeyedFileStore fileStore;

    protected CharlesContext() {
        if (CharlesContext.instance != null) {
            throw new IllegalStateException("CharlesContext has already been constructed");
        }            
        CharlesContext.instance = this;
    }

    /**
     * Default session store; an override is bound by the field-initialiser timing noted on
     * fileManager.
     */
    protected SessionStore createServices() {
        return new SessionImporter();
    }

    /**
     * Order matters: configuration must be loaded before checkDeployment() writes into its
     * registration settings, and both stores exist before initSessionState() and the SSL and proxy
     * managers are built.
     */
    public void init() {

        status("Loading Configuration");

        loadVersionInfo();

        status("Loading Preferences");
        loadConfiguration();

        checkDeployment();

        File passwordStoreFile = new File(ConfigurationManager.getDataDirectory(), "passwords.keystore");
        try {
            passwordStore = new KeystorePasswordStore(passwordStoreFile);
        } catch (CharlesPasswordStoreException e) {
            log.log(Level.WARNING, "Could not create keystore file based password store", e);
            // Fallback when the keystore file store can't be created; a memory store holds its
            // entries only for this run.
            passwordStore = new MemoryPasswordStore();
        }

        fileStore = new DirectoryFileStore(new File(ConfigurationManager.getDataDirectory(), "files"));

        initSessionState();

        initCertificateLoaders();
        initProxyManager();
    }

    /**
     * Disables system proxies before saving, then finishes pending background work; it neither
     * reads nor sets the exiting flag.
     */
    public void stop() {
        status("Disabling System Proxies Configuration");
        ProxyIntegration.disableProxies(this);

        status("Saving Preferences");
        saveConfig();
        
        status("Finishing background tasks");
        BackgroundExecutor.shutdown();
    }

    /**
     * Returns false if an exit is already in progress or a listener vetoes; on a veto the flag is
     * reset so a later call can try again. System.exit() does not return normally, so the final
     * return true is normally not reached.
     */
    public boolean exit(int status, boolean force) {
        if (exiting) {
            return false;
        }
        exiting = true;
        if (!canExit(force)) {
            exiting = false;
            return false;
        }
        stop();
        status("Exiting with status "+status);
        System.exit(status);
        return true;        
    }

    /**
     * True from the start of exit() until a listener vetoes it; once exit() has stopped the
     * context, the shutdown hook does not stop it again.
     */
    boolean isExiting() {
        return exiting;
    }

    /**
     * Writes the main configuration, then the current profile with the flag true; any exception is
     * reported as a fixed message through error().
     */
    public void saveConfig() {
        try {
            ConfigurationManager.saveConfiguration(configuration);
            ConfigurationManager.saveProfile(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
        }
        catch (Exception e) {
            error("Failed to save the Charles configuration file. Please check the Error Log.");
        }
    }

    /**
     * Loads the profile into the live configuration, marks it current, then saves the main
     * configuration so the stored file records the new choice.
     */
    public void restoreProfile(String name) throws IOException {
        ConfigurationManager.loadProfile(name, configuration);
        configuration.getStartupConfiguration().setCurrentProfile(name);
        ConfigurationManager.saveConfiguration(configuration);
    }

    public void createProfile(String name) throws IOException {
        ConfigurationManager.saveProfile(configuration, name, false);
    }

    public void deleteProfile(String name) throws IOException {
        // Compares with the raw stored value, not getCurrentProfile(): when no profile is set,
        // deleting "default" is not blocked here.
        if (name.equals(configuration.getStartupConfiguration().getCurrentProfile())) {
            throw new IOException("Not permitted to delete the current profile, switch to another profile first.");
        }
        ConfigurationManager.deleteProfile(name);
    }

    public void renameProfile(String fromName, String toName) throws IOException {
        // The profile is renamed first; the current-profile setting is only updated and saved if
        // the renamed profile was the current one.
        ConfigurationManager.renameProfile(fromName, toName);
        if (fromName.equals(configuration.getStartupConfiguration().getCurrentProfile())) {
            configuration.getStartupConfiguration().setCurrentProfile(toName);
            ConfigurationManager.saveConfiguration(configuration);
        }
    }

    public List<String> getProfiles() {
        return ConfigurationManager.listProfiles();
    }

    public String getCurrentProfile() {
        String current = configuration.getStartupConfiguration().getCurrentProfile();
        // A null stored value reads as "default".
        return current == null ? "default" : current;
    }

    public void start() {
              
        // install the protocol package    
        String existingPackages = System.getProperty("java.protocol.handler.pkgs");
        // The JDK reads this property as a "|"-separated package list, so the protocol package is
        // appended rather than replacing it: an existing value "a.b" becomes
        // "a.b|com.xk72.charles.protocols".
        System.setProperty("java.protocol.handler.pkgs", existingPackages == null ? PROTOCOL_PACKAGE : existingPackages + "|" + PROTOCOL_PACKAGE);

        // remove any SOCKS proxy settings
        System.getProperties().remove("socksProxyHost");
        // Removes these system properties so outbound sockets are not routed through a SOCKS proxy
        // set in them.
        System.getProperties().remove("socksProxyPort");

        // don't cache DNS lookups; cache failed lookups for 2 seconds
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "2");

        BackgroundExecutor.start();
        
        // The proxy manager starts before tools are loaded, so tools are created against an
        // already running proxy.
        proxyManager.start();

        onBeforeStart();

        status("Loading Tools");
        loadUserTools();
           
        final List<CharlesToolProvider> toolProviders = PluginManager.loadToolProviders();
        if (!toolProviders.isEmpty()) {
            // A null entry separates the bundled user tools from provider tools, added only when
            // at least one provider exists.
            userTools.add(null);
        }
        for (final CharlesToolProvider provider : toolProviders) {
            try {
                for (CharlesTool tool : provider.getTools()) {
                    // A null tool is kept in userTools as a separator but is neither initialised
                    // nor added to allTools.
                    if (tool != null) {
                        initTool(tool);
                        allTools.add(tool);
                    }
                    userTools.add(tool);
                }
            } catch (Exception e) {
                // An exception stops the rest of this provider's tools; tools it already added
                // stay, and later providers are still loaded.
                error("Failed to initialise tool provider \"" + provider.getClass().getName() + "\": " + e, e);
            }
        }

        status("Starting Tools");
        updateTools();

        status("Configuring Proxies");
        ProxyIntegration.enableProxies(this);

        status("Ready");
                
        // Hooks are registered only after start-up reached "Ready", so an earlier failure leaves
        // no shutdown hook in place.
        registerShutdownHook();                        
    }

    private void initProxyManager() {
        proxyManager = new ProxyManager(this);
        // Listeners are added in this order, with the subclass-supplied provider first.
        proxyManager.addProxyListener(createActionProvider());
        proxyManager.addProxyListener(new ProtocolExtensionPoint());
        proxyManager.addProxyListener(new ToolExtensionPoint());
        proxyManager.addProxyListener(new ExportExtensionPoint());
        proxyManager.addProxyListener(new ImportExtensionPoint());
        proxyManager.addProxyListener(new ThemeExtensionPoint());
    }

    protected ExtensionPointFactory createActionProvider() {
        return new ExtensionPointFactory();
    }

    protected void onBeforeStart() {
    }

    /**
     * Hook for per-session state built from the loaded configuration; runs in init() before the
     * SSL manager and the proxy manager exist.
     */
    protected void initSessionState() {
    }

    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this, "Charles Shutdown"));
        TerminationHookInstaller.registerHook(new EdtSignalGuard(this));
        if (!Registration.isRegistered()) {
            Timer timer = new Timer();
            // The delay is 1000 × 60 × 30 + 301 = 1,800,301 ms, just over 30 minutes; new Timer()
            // runs its task on a non-daemon thread.
            timer.schedule(new TrialState(this), 1000L * 60L*30L + 301L);
        }
    }

    protected void initCertificateLoaders() {
        registerCertificateLoaders(new PasswordPrompter(), new BrowserFactory());
    }

    protected final void registerCertificateLoaders(PasswordPrompter prompter, BrowserFactory browserFactory) {
        // Each call replaces the SSL manager; subclasses pass their own prompter and browser
        // factory through initCertificateLoaders().
        sslManager = new SSLManager(prompter, browserFactory);
    }

    public static CharlesContext getInstance() {
        return instance;
    }

    public static int getJavaVersion() {
        String strVersion = System.getProperty("java.specification.version");
        double version = Double.parseDouble(strVersion);
        // Multiplies the specification version by ten and floors it: "1.8" gives 18 and "17" gives
        // 170. A non-numeric value throws NumberFormatException.
        return (int)Math.floor(version * 10);
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }

    public PasswordStore getPasswordStore() {
        return passwordStore;
    }

    public KeyedFileStore getFileStore() {
        return fileStore;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public void info(String text) {
        info("Charles", text);
    }

    public void info(String title, String text) {
        System.out.println(title + ": " + text);
    }

    public final void error(Throwable t) {
        error("Charles Error", t);
    }

    public final void error(String title, Throwable t) {
        error(title, null, t);
    }

    public final void error(String text) {
        error("Charles Error", text);
    }

    public final void error(String title, String text) {
        error(title, text, null);
    }

    public void error(String title, String text, Throwable t) {
        // The ": text" part is added only when text is non-null; the stack trace goes to standard
        // error after the title line.
        System.err.println(title + (text != null ? ": " + text : ""));
        if (t != null) {
            t.printStackTrace();
        }

    }

    public void status(String status) {
        // Logged at FINE only, so status lines are hidden at the default INFO level.
        log.fine(status);
    }

    /**
     * Cannot prompt, so returns the index of initialSelection in options, or -1 if it is null or
     * absent: options {"Yes","No"} with initialSelection "No" returns 1.
     */
    public int options(String title, String prompt, String defaultText, int optionType, String[] options, String initialSelection) {
        log.info(title + ": " + prompt);
        log.warning("Unable to prompt for options. Choosing default option.");
        if (initialSelection != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(initialSelection)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * init() runs before the listener is added, and the listener is keyed by the tool's name in
     * the tool configuration.
     */
    private void initTool(final CharlesTool tool) {
        tool.init();
        // this listener is never removed
        configuration.getToolConfiguration().addPropertyChangeListener(tool.getName(), new ToolUpdateListener(this, tool));
    }
        
    /**
     * Each class needs a public no-argument constructor. Failures, including one thrown by init(),
     * are reported and that tool is skipped; an InvocationTargetException is unwrapped so the
     * constructor's own exception message is shown. For "a.B, -, c.D" the list is [B, null, D].
     */
    private List<CharlesTool> loadTools(String clsList) {
        List<CharlesTool> tools = new ArrayList<>();
        if (clsList != null) {
            StringTokenizer tokenizer = new StringTokenizer(clsList, ", ");
            while (tokenizer.hasMoreTokens()) {
                String toolCls = tokenizer.nextToken();
                if (toolCls.equals("-")) {
                    tools.add(null);
                } else {
                    try {
                        Class cls = Class.forName(toolCls);
                        CharlesTool tool = (CharlesTool)cls.getDeclaredConstructor().newInstance();
                        initTool(tool);
                        tools.add(tool);
                        allTools.add(tool);
                    } catch (Exception e) {
                        Throwable t = e;
                        if (e instanceof InvocationTargetException) {
                            t = ((InvocationTargetException)t).getCause();
                        }
                        error("Failed to load tool class \"" + toolCls + "\": " + t.getMessage());
                    }
                }
            }
        }
        return tools;
    }

    private void loadUserTools() {
        // allTools must be reset first because loadTools() appends to it; proxy tools load before
        // user tools.
        allTools = new ArrayList<>();
        proxyTools = loadTools(proxyToolClasses);
        userTools = loadTools(userToolClasses);
    }

    private void updateTools() {
        for (CharlesTool tool : allTools) {
            tool.update();
        }
    }

    private void loadVersionInfo() {
        Properties properties = new Properties();
        try {
            properties.load(CharlesContext.class.getResourceAsStream("/com/xk72/charles/init.properties"));
        } catch (IOException e) {
            // A failed read aborts init() with an Error rather than a checked exception.
            throw new InternalError(e.toString());
        }
        versionName = properties.getProperty("charlesVersion");
        userToolClasses = properties.getProperty("userTools");
        proxyToolClasses = properties.getProperty("proxyTools");
    }

    private void loadConfiguration() {
        configuration = ConfigurationManager.loadConfiguration();        
    }

    private void checkDeployment() {
        
        // The system data directory is checked first; any deployment file found there ends the
        // search, even if reading it fails.
        if (checkDeploymentDirectory(ConfigurationManager.getSystemDataDirectory())) {
            return;            
        }
        if (checkDeploymentDirectory(ConfigurationManager.getDataDirectory())) {            
            return;
        }
        
    }

    /**
     * Prefers ".deployment" over "deployment.txt"; the first line is the name and the second the
     * key, applied only if either stored value is unset. Returns true whenever a file exists, even
     * after a read failure.
     */
    private boolean checkDeploymentDirectory(String dir) {
        
        File file = new File(dir, ".deployment");
        if (!file.exists()) {
            file = new File(dir, "deployment.txt");
            if (!file.exists()) {
                return false;
            }
        }

        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String name = in.readLine();
            String key = in.readLine();

            RegistrationConfiguration rconfig = configuration.getRegistrationConfiguration();

            if (rconfig.getName() == null || rconfig.getKey() == null) {
                rconfig.setName(name.trim());
                rconfig.setKey(key.trim());                
            }
        }

        catch (IOException e) {
            log.warning("Failed to load .deployment file: " + e);
        }

        return true;        
    }

    public ResourceBundle getBundle() {
        // Created on first use and cached for later calls.
        if (bundle == null) {
            bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("com.xk72.charles.strings"));
        }
        return bundle;
    }

    public List<CharlesTool> getAllTools() {
        return allTools;
    }

    public List<CharlesTool> getUserTools() {
        return userTools;
    }

    public List<CharlesTool> getProxyTools() {
        return proxyTools;
    }

    /**
     * Returns the first tool in allTools that is an instance of the class, or null if none is;
     * allTools is built in start(), so this needs start() to have run.
     */
    public <L extends CharlesTool> L getTool(final Class<L> clazz) {
        for (final CharlesTool tool : getAllTools()) {
            if (clazz.isInstance(tool)) {
                return clazz.cast(tool);
            }
        }
        return null;
    }

    public String getVersionName() {
        return versionName;
    }

    public CharlesConfiguration getConfiguration() {
        return configuration;
    }

    public SessionStore getFileManager() {
        return fileManager;
    }

    public void activate() {
    }

    public synchronized void addListener(final ExitListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(final ExitListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private boolean canExit(boolean force) {
        List<ExitListener> listeners;
        synchronized (this) {
            // Copies the list under the lock so listeners can add or remove listeners during
            // apply() without changing the list being iterated.
            listeners = this.listeners != null ? new ArrayList<>(this.listeners) : null;
        }
        if (listeners != null) {
            for (final ExitListener listener : listeners) {
                // The first veto ends the loop; later listeners are not asked.
                if (!listener.apply(force)) {
                    return false;
                }
            }
        }
        return true;
    }
    
}
