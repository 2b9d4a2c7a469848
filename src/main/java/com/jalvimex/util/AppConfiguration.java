/*
 * Builds the server endpoint URLs from a base address that a system property can override, and
 * holds fixed keys, file names and network limits. base_url reads the module flags in AppConstants
 * on each call, and the other URL methods build on it.
 */
package com.jalvimex.util;

import android.content.Context;

public class AppConfiguration {
    public static final String PREFS_NAME = "Configuration";

    public static final String company_name = "checker";

    /**
     * The base is picked in this order: a set system property wins, then either module flag gives
     * the production host, and the development host comes back only when both flags are false. ctx
     * is not read.
     */
    public static String base_url(Context ctx) {
        // The stand-in server on this machine (stubs/server), when the tests or its start set it.
        if (System.getProperty("checker.base_url") != null) return System.getProperty("checker.base_url");

        if (AppConstants.MODULO_STORE_APP) {
            return "https://app.vendor.example/";
        } else {
            if(AppConstants.MODULO_V4) {
                return "https://app.vendor.example/";
            }
        }

        return "https://appdev.vendor.example/";

    }

    public static String server_url(Context ctx) {
        // The endpoint name is appended directly, so a base without a trailing slash (for example,
        // one given by the property) would be joined with no separator.
        return base_url(ctx) + "Connector.aspx";
    }

    public static String retrievepassword_url(Context ctx) {
        return base_url(ctx) + "retrievepassword.aspx";
    }

    /**
     * SINCRO
     */

    public static final String base_url_key = "base_url_key";
    public static final String user_key = "user_key";

    /*
        Scopo: URL per l'aggiornamento dell' app
     */
    public static final String appXmlData = "http://www.vendor.example/contents/ad-hoc-distribution/CheckerStore/version_smartphone.xml";
    public static final String apkUrl = "http://www.vendor.example/contents/ad-hoc-distribution/CheckerStore/CheckerStore_smartphone.apk";
    public static final String apkName = "CheckerStore_smartphone.apk";


    public static final int retries = 3;
    /**
     * 10 * 60 * 1000 = 600000 milliseconds.
     */
    public static final int timeout = 10 * 60 * 1000;     //10 minuti
    /**
     * This field is not final, so other code can change it at run time.
     */
    public static int maxConnections = 1;


    // ARCHIVIO ONLINE
    public static final String url_archivio_online = "OnlineArchive/viewarchive/EatToken";

    /*HELP*/
    public static final String key_HELP = "help_enabled";

    /**
     * PERMISSIONS KEYS
     */
    public static final String key_CAMERA = "key_CAMERA_permission";
    public static final String key_ACCESS_FINE_LOCATION = "key_ACCESS_FINE_LOCATION_permission";
    public static final String key_ACCESS_COARSE_LOCATION = "key_ACCESS_COARSE_LOCATION_permission";
    public static final String key_READ_EXTERNAL_STORAGE = "key_READ_EXTERNAL_STORAGE_permission";
    public static final String key_WRITE_EXTERNAL_STORAGE = "key_WRITE_EXTERNAL_STORAGE_permission";

    public static final String dbFileName = "tab4db.sqlite";

}
