package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public class Tapjoy {

    // what the app set, for a look from outside
    public static boolean connected;
    public static boolean limitedConnected;
    public static Hashtable<?, ?> connectFlags;
    public static Activity activity;
    public static String userConsent;
    public static Boolean belowConsentAge;
    public static boolean debugEnabled;
    public static TJPlacement placement;

    /** Succeeds for a non-empty SDK key. */
    public static void connect(Context context, String sdkKey, Hashtable<?, ?> flags, TJConnectListener listener) {
        // Records the flags and answers the listener at once, with success for any non-empty key.
        // Tapjoy itself connects to its servers and answers later.
        connectFlags = flags;
        connected = sdkKey != null && !sdkKey.isEmpty();
        if (connected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static void limitedConnect(Context context, String sdkKey, TJConnectListener listener) {
        limitedConnected = sdkKey != null && !sdkKey.isEmpty();
        if (limitedConnected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isLimitedConnected() {
        return limitedConnected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        placement = new TJPlacement(name, listener);
        return placement;
    }

    public static TJPlacement getLimitedPlacement(String name, TJPlacementListener listener) {
        return getPlacement(name, listener);
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void belowConsentAge(boolean below) {
        belowConsentAge = below;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static String getVersion() {
        // A fixed text here; Tapjoy returns its SDK version.
        return "stand-in";
    }
}
