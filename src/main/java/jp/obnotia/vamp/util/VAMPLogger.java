/*
 * Writes messages to Android's log at debug, info, warning or error level, all under the single
 * tag VAMP.
 */
package jp.obnotia.vamp.util;

import android.util.Log;

public class VAMPLogger {

    private static final String TAG = "VAMP";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
