/*
 * Holds one shared enabled flag, created when the nested holder class is first accessed.
 */
package app.update.settings;

public class Settings {

    public volatile boolean enabled = true;

    public static class SettingsHolder {
        public static final Settings instance = new Settings();
    }
}
