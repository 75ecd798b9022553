/*
 * Writes debug-level log lines via android.util.Log, under a fixed tag unless one is passed.
 */
package jp.elbeza.biblia;

import android.util.Log;

public class DebugManager {

    private static final String TAG = "biblia";

    public static void printLog(String msg) {
        printLog(TAG, msg);
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
