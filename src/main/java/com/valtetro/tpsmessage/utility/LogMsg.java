package com.valtetro.tpsmessage.utility;

import android.util.Log;

/**
 * Using Log and LogError and LogWarning  by instead of Log in each class
 *
 */
public class LogMsg {
    /**
     * Tag used for every log line from this app.
     */
    static final String FLAG = "WiTPSMessage";
    /**
     * When false, logDebug prints nothing; the other levels always print.
     */
    private static boolean debugMode = true;

    /**
     * Using Log.e by instead of Log.e in each class
     *
     * @param msg
     */
    public static void logError(String msg) {
        Log.e(FLAG, msg);
    }

    /**
     * Using Log.e by instead of Log.e in each class
     *
     * @param tr
     */
    public static void logError(String msg, Throwable tr) {
        Log.e(FLAG, msg, tr);
    }

    /**
     * Using Log.i by instead of Log.i in each class
     *
     * @param msg
     */
    public static void logInfo(String msg) {
        Log.i(FLAG, msg);
    }

    /**
     * Using Log.w by instead of Log.w in each class
     *
     * @param msg
     */
    public static void logWarning(String msg) {
        Log.w(FLAG, msg);
    }

    /**
     * Using Log.w by instead of Log.w in each class
     *
     * @param msg
     */
    public static void logWarning(String msg, Throwable tr) {
        Log.w(FLAG, msg, tr);
    }

    /**
     * Using Log.d by instead of Log in each class when it need to be debug
     *
     * @param msg
     */
    public static void logDebug(String msg) {
        if (debugMode) {
            Log.d(FLAG, msg);
        }
    }

}
