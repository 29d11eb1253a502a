package ru.yandex;

public final class MapKitConfig {

    /**
     * When set, {@link #getHost()} returns the test host.
     */
    public static boolean testMode = false;
    

    /**
     * Selects {@link #productionHost} in {@link #getHost()} unless testMode is set.
     */
    public static boolean productionMode = true;

    public static String productionHost = "https://api.mobile.maps.yandex.net/mapkit";

    public static String currentHost = productionHost;

    
    private static int hostCacheFlag = -1;

    public static String getDefaultToken() {
        return "";
    }

    public static String getLibraryName() {
        return "yandexmapkit" + "";
    }
    
    /**
     * 
     * @return host currently used by MapKit
     */
    public static String getHost() {
        // testMode takes precedence. In production mode the system property yandexmapkit.host,
        // when set, replaces productionHost. With productionMode off, the fixed literal is used even
        // if productionHost has been reassigned.
        currentHost = testMode ? "$test_host" : 
                productionMode ? System.getProperty("yandexmapkit.host", productionHost)
                        : "https://api.mobile.maps.yandex.net/mapkit";
        return currentHost;
    }
    
    public static boolean isProductionHost() {
        // Cached on the first call; later changes to testMode, productionMode or the hosts do not
        // change the answer.
        if (hostCacheFlag == -1) {
            hostCacheFlag = getHost().contains("api.mobile") ? 1 : 0;
        }
        return hostCacheFlag == 1;
    }
}
