package config.build;

/**
 * Build settings, and the addresses of the servers the app calls. Each address is a setting: a
 * system property of the same name replaces the built-in one (the tests and the start command
 * point them at the server stand-in on this machine).
 */
public class AppConstants {

    /**
     * Not final, so code and tests can switch them at run time.
     */
    public static boolean googlePlayBuild = true;
    public static boolean enableDrawerSidebarProfile = true;
    public static boolean profilePickerEnabled = false;
    public static boolean shareOptionsEnabled = true;
    public static boolean loginFlag = false;
    public static boolean compactGrid = false;
    public static boolean enabled = true;
    public static boolean DEBUG = false;

    /** Main API, ApiClient. */
    public static String mainApiUrl() {
        return System.getProperty("amoozaa.api.main", "https://acme.example/api/");
    }

    /** Exams, ExamApi. */
    public static String examApiUrl() {
        return System.getProperty("amoozaa.api.exam", "https://panel.vendor.example/api/");
    }

    /** Online classes, PanelApi. */
    public static String panelApiUrl() {
        return System.getProperty("amoozaa.api.panel", "https://panel.example/api/");
    }

    /** The online classes' chat socket. */
    public static String panelSocketUrl() {
        // A socket address with a port and no path.
        return System.getProperty("amoozaa.socket.panel", "https://panel.example:6003");
    }

    /** Installations and updates. */
    public static String coreApiUrl() {
        return System.getProperty("amoozaa.api.core", "https://core.vendor.example/api/v1/");
    }

    /** Messages and vouchers. */
    public static String serviceApiUrl() {
        return System.getProperty("amoozaa.api.service", "http://service.example/api/");
    }
}
