/*
 * Holds the program's settings as key/value strings in one shared static Properties object. load
 * fills it from callalin.properties in the working directory, and save writes it back. The typed
 * getters parse the stored text and fall back to a default when the key is absent or the text does
 * not parse. Every read or change of the shared object goes through a synchronized method, so
 * loads, saves and edits from different threads do not interleave.
 */
package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The program's persistent settings: a properties file in the working directory.
 */
public class Settings {
    public static final String FILE_NAME = "callalin.properties";
    private static final Log logger = Log.getLogger(Settings.class.getName());
    private static final Properties props = new Properties();

    public static String getWorkingDirectory() {
        return System.getProperty("user.dir");
    }

    private static File getFile() {
        return new File(getWorkingDirectory(), FILE_NAME);
    }

    public static synchronized void load() {
        // Clearing first means that keys dropped from the file do not survive a reload; a missing
        // file leaves the settings empty.
        props.clear();
        File f = getFile();
        if (!f.exists()) return;
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (Exception e) {
            // A read error is only logged, and load returns normally.
            logger.error("Error loading settings from " + f + ": " + e.getMessage());
        }
    }

    public static synchronized void save() {
        // The file is overwritten with every current key; a write error is only logged.
        try (OutputStream out = new FileOutputStream(getFile())) {
            props.store(out, null);
        } catch (Exception e) {
            logger.error("Error saving settings: " + e.getMessage());
        }
    }

    public static synchronized String get(String key) {
        return props.getProperty(key);
    }

    public static synchronized String get(String key, String def) {
        return props.getProperty(key, def);
    }

    public static boolean is(String key) {
        return is(key, false);
    }

    public static boolean is(String key, boolean def) {
        String v = get(key);
        // parseBoolean is true only for "true" in any case, so any other stored text gives false,
        // not def.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static int getInt(String key, int def) {
        try {
            // The default is passed as text, so an absent key parses straight to def; stored text
            // such as "abc" lands in the catch and also gives def.
            return Integer.parseInt(get(key, Integer.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float getFloat(String key, float def) {
        try {
            return Float.parseFloat(get(key, Float.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static synchronized void set(String key, Object value) {
        props.setProperty(key, String.valueOf(value));
    }

    public static synchronized void remove(String key) {
        props.remove(key);
    }

    /** The language chosen in the settings (key "language"), else the system's. */
    public static Locale getLocale() {
        String lang = get("language");
        // Only a language code is used, so "de" gives a locale with no country.
        return lang == null ? Locale.getDefault() : new Locale(lang);
    }
}
