package net.youmi.android;

/**
 * Stand-in for the Youmi ad SDK's AdManager, which no package registry serves. It only keeps the
 * settings the app hands it; no ads are fetched or shown.
 */
public final class AdManager {
    private static String appId;
    private static String appSecret;
    private static int refreshSeconds;
    private static boolean testMode;
    private static String version;

    private AdManager() {
    }

    public static void init(String id, String secret, int refresh, boolean test, String sdkVersion) {
        appId = id;
        appSecret = secret;
        refreshSeconds = refresh;
        testMode = test;
        version = sdkVersion;
    }
}
