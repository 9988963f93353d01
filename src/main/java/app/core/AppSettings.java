package app.core;

/**
 * The build's fixed settings. "blank" for channel and homepage needs no asset page and seeds no
 * whitelist; every screen and check stays on.
 */
public class AppSettings {
    public static String channel = "blank";
    public static String homepage = "blank";
    public static boolean preferBlankPage = true;
    public static boolean privacyPolicyEnabled = true;
    public static boolean deviceAdminEnabled = true;
    /** true: missing permissions are asked for through a notification, then a dialog. */
    public static boolean notificationPermissionMode = true;
    /** true hides the brightness menu item. */
    public static boolean brightnessEnabled = false;
    public static boolean wifiEnabled = true;
    public static boolean monitoringEnabled = true;
    public static boolean ignoreDefaultHome = false;
    public static boolean lockOnUsb = true;
    public static boolean lockWhenBlocked = true;
}
