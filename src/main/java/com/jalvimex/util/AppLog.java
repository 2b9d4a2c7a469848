package com.jalvimex.util;

/**
 * A thin wrapper over android.util.Log whose output can be switched off globally through enabled.
 */
public class AppLog {


    /**
     * Setting this to false silences every method in this class. It is not final, so it can be
     * toggled at run time.
     */
    public static boolean enabled = true;
    /**
     * The single-argument methods log under this tag. It is null until someone assigns it.
     */
    public static String TAG;

    /**
     * Send an INFO log message.
     *
     * @param tag The message tag.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (enabled)
            android.util.Log.i(tag, msg);
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag The message tag.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (enabled)
            android.util.Log.e(tag, msg);
    }

    /**
     * Send an DEBUG log message.
     *
     * @param tag The message tag.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (enabled)
            android.util.Log.d(tag, msg);
    }

    /**
     * Send an VERBOSE log message.
     *
     * @param tag The message tag.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (enabled)
            android.util.Log.v(tag, msg);
    }

    /**
     * Send an WARN log message.
     *
     * @param tag The message tag.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (enabled)
            android.util.Log.w(tag, msg);
    }

    /**
     * Send an INFO log message.
     *
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        if (enabled)
            android.util.Log.i(TAG, msg);
    }

    /**
     * Send an ERROR log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        if (enabled)
            android.util.Log.e(TAG, msg);
    }

    /**
     * Send an DEBUG log message.
     *
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        if (enabled)
            android.util.Log.d(TAG, msg);
    }

    /**
     * Send an VERBOSE log message.
     *
     * @param msg The message you would like logged.
     */
    public static void v(String msg) {
        if (enabled)
            android.util.Log.v(TAG, msg);
    }

    /**
     * Send an WARN log message.
     *
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        if (enabled)
            android.util.Log.w(TAG, msg);
    }
}
