/*
 * Starts a Swing single-frame application and holds state shared across it in static fields. The
 * framework calls initialize first: it reads the debug flags from the arguments and environment,
 * loads the settings, applies the saved locale and reloads the profile template list. startup then
 * applies the saved theme, builds the main view, registers it as a template listener and shows it.
 * Profile templates live in one static ordered set. Every change rewrites the numbered settings
 * keys and then notifies each registered listener. A theme switch installs a new look and feel and
 * asks the main view, if it exists yet, to reapply it.
 */
package callalin;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import java.awt.Font;
import java.awt.Window;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.common.IProfileTemplate;
import sbgc.common.ProfileTemplateFactory;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.VersionFactory;
import sbgc.ui.IProfileTemplatesListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

/**
 * The main class of the application.
 */
public class CallaLinApp extends SingleFrameApplication {
    public static final String PROJECT_URI = "https://www.gimbal-vendor.example";
    public static final String PROJECT_URI_TITLE = "www.gimbal-vendor.example";
    public static final String BUG_REPORT_URI = "https://www.gimbal-vendor.example/support/";
    public static final String SCRIPTING_REFERENCE_URI = "https://www.gimbal-vendor.example/files/v3/SimpleBGC_Scripting_Language_eng.pdf";
    public static final String GUI_DOWNLOAD_URI = "https://www.gimbal-vendor.example/download/?file=SBGC32_GUI&";

    /**
     * Stays null until startup builds the view, which is why setTheme checks it before calling
     * applyTheme.
     */
    public static CallaLinView mainView;

    protected static final Log logger = new Log(Logger.getLogger(CallaLinApp.class.getName()));

    public static final IVersion version = VersionFactory.getVersion(2702);

    /**
     * setTheme compares the requested name with this field, so asking again for the current theme
     * does nothing.
     */
    private static String theme = "";

    /* Global application options */
    public static boolean debugMode; // set this option to enable debug output in console
    public static boolean serialDebug; // set this option to enable logging of the serial port communication

    /**
     * Insertion order becomes the numbering of the profile.template.N keys when saved, and
     * templates that are equal are kept once.
     */
    private static LinkedHashSet<IProfileTemplate> profileTemplates = new LinkedHashSet<IProfileTemplate>();
    /**
     * A HashSet, so a listener added twice is notified once and the order of notification is not
     * defined.
     */
    private static final HashSet<IProfileTemplatesListener> profileTemplatesListeners = new HashSet<IProfileTemplatesListener>();

    /**
     * Each flag is turned on by either the matching argument or the environment variable being
     * present with any value. Nothing here turns a flag off.
     */
    protected void initialize(String[] args) {
        for (String arg : args) {
            if (arg.equals("DEBUG_MODE")) {
                debugMode = true;
            }
            if (arg.equals("SERIAL_DEBUG")) {
                serialDebug = true;
            }
        }

        if (System.getenv( "DEBUG_MODE" ) != null) {
            debugMode = true;
        }
        if (System.getenv( "SERIAL_DEBUG" ) != null) {
            serialDebug = true;
        }
        if (debugMode) Logger.getRootLogger().setLevel(Level.DEBUG);
        // Raises only the serial processor's logger to DEBUG, so serial traffic can be logged
        // without turning on debug output everywhere.
        if (serialDebug) Logger.getLogger("sbgc.service.SerialCommandProcessor").setLevel(Level.DEBUG);

        Thread.currentThread().setName("EDT");

        // Settings must be loaded before the locale and the template keys below are read from
        // them.
        Settings.load();

        Locale current = Settings.getLocale();
        logger.debug("Current locale: " + current.toString());
        // Set before startup, so the language check in setTheme already sees the saved locale.
        Locale.setDefault(current);

        // load saved profile templates
        reloadProfileTemplates(profileTemplates);
    }

    /**
     * Reads profile.template.0, .1 and so on until the first missing key. With keys 0, 1 and 3,
     * only two templates load. An exception stops the scan, keeps the entries added so far and is
     * only logged.
     */
    private static void reloadProfileTemplates(LinkedHashSet<IProfileTemplate> items) {
        try {
            items.clear();
            int i = 0;
            String value = null;
            while ((value = Settings.get("profile.template." + i++)) != null) {
                items.add(ProfileTemplateFactory.get(value));
            }
            logger.trace("Profile templates loaded: " + items.size());
        } catch (Exception e) {
            logger.error("Error loading profile templates: " + e.getMessage());
        }
    }

    /**
     * The old count is read from profile.templates.count, default 0. Keys from the new size up to
     * the old count are removed before keys 0 to size-1 are rewritten in set order. For example,
     * going from 5 to 3 removes keys 3 and 4.
     */
    private static void saveProfileTemplates(LinkedHashSet<IProfileTemplate> items) {
        int prevTemplatesCount = Integer.parseInt(Settings.get("profile.templates.count", "0"));
        Settings.set("profile.templates.count", Integer.toString(items.size()));
        for (int i = items.size(); i < prevTemplatesCount; i++)
            Settings.remove("profile.template." + Integer.toString(i));
        int i = 0;
        for (IProfileTemplate item : items) {
            Settings.set("profile.template." + Integer.toString(i++), item.getPath());
        }
        Settings.save();
    }

    /**
     * Adding a template equal to one already held leaves the set unchanged, but it is still saved
     * and listeners are still notified.
     */
    public static void addProfileTemplate(String profileTemplateFilePath) {
        IProfileTemplate item = ProfileTemplateFactory.get(profileTemplateFilePath);
        profileTemplates.add(item);
        saveProfileTemplates(profileTemplates);
        for (IProfileTemplatesListener listener : profileTemplatesListeners)
            listener.onProfileTemplatesChange(profileTemplates);
    }

    public static void removeProfileTemplate(IProfileTemplate item) {
        profileTemplates.remove(item);
        saveProfileTemplates(profileTemplates);
        for (IProfileTemplatesListener listener : profileTemplatesListeners)
            listener.onProfileTemplatesChange(profileTemplates);
    }

    public static void setProfileTemplates(LinkedHashSet<IProfileTemplate> items) {
        // The field now refers to the caller's set itself, and listeners below receive that same
        // set.
        profileTemplates = items;
        saveProfileTemplates(profileTemplates);
        for (IProfileTemplatesListener listener : profileTemplatesListeners)
            listener.onProfileTemplatesChange(profileTemplates);
    }

    public static void addProfileTemplatesListener(IProfileTemplatesListener listener) {
        profileTemplatesListeners.add(listener);
    }

    public static void removeProfileTemplatesListener(IProfileTemplatesListener listener) {
        profileTemplatesListeners.remove(listener);
    }

    public static LinkedHashSet<IProfileTemplate> getProfileTemplates() {
        // A shallow clone: callers may add or remove entries without touching the stored set, but
        // the template objects are shared.
        return (LinkedHashSet<IProfileTemplate>) profileTemplates.clone();
    }

    /**
     * At startup create and show the main frame of the application.
     */
    protected void startup() {
        // Applied before the view is constructed so its components are created under the chosen
        // look and feel. save is false because the value was just read from settings.
        setTheme(Settings.get("view.theme", "Classic"), false);
        mainView = new CallaLinView(this);

        // Registered before show so the view receives every later template change.
        addProfileTemplatesListener(mainView);

        show(mainView);

        mainView.onAfterShow();
    }

    /**
     * Windows need no additional configuration here.
     */
    protected void configureWindow(Window root) {
    }

    public static CallaLinApp getApplication() {
        return Application.getInstance(CallaLinApp.class);
    }

    public static void main(String[] args) {
        launch(CallaLinApp.class, args);
    }

    public static ResourceMap getResourceMap(Class cls) {
        return Application.getInstance(CallaLinApp.class).getContext().getResourceMap(cls);
    }

    public static ResourceMap getResourceMap() {
        return Application.getInstance(CallaLinApp.class).getContext().getResourceMap(CallaLinApp.class);
    }

    public static String getTheme() {
        return theme;
    }

    public static void setTheme(String _theme, boolean save) {
        // The name is stored before loading is attempted, so after a failure getTheme still
        // returns it and another request for the same name does nothing.
        if (!_theme.equals(theme)) {
            theme = _theme;
            try {
                NimRODLookAndFeel lookAndFeel = new NimRODLookAndFeel();
                // The theme is loaded from the classpath resource
                // /callalin/resources/<name>.theme.
                NimRODTheme nt = new NimRODTheme(CallaLinApp.class.getResource("/callalin/resources/" + theme + ".theme"));

                NimRODLookAndFeel.setCurrentTheme(nt);
                UIManager.setLookAndFeel(lookAndFeel);

                String ln = Locale.getDefault().getLanguage();
                // For Japanese and Chinese locales, button and toggle button fonts grow by two
                // points, e.g. 12 to 14.
                if (ln.equals("ja") || ln.equals("zh")) {
                    Font bFont = UIManager.getFont("Button.font");
                    Font newFont = new Font(bFont.getName(), bFont.getStyle(), bFont.getSize() + 2);
                    UIManager.put("Button.font", newFont);
                    UIManager.put("ToggleButton.font", newFont);
                }

                if (mainView != null) {
                    mainView.applyTheme();
                }

                // Only persisted when requested. startup passes false.
                if (save) {
                    Settings.set("view.theme", theme);
                    Settings.save();
                }
            } catch (Exception e) {
                logger.error("Failed to set theme " + theme + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns public logger instance.
     * @return Logger instance.
     */
    public static Log getLogger() {
        return logger;
    }
}
