/*
 * Public face of the ad SDK, with each instance owning a VAMPManager for one placement. The
 * anonymous manager listener forwards every event except state changes to the VAMPListener set at
 * that moment, so a listener set after construction still receives later events. load and show
 * pass straight to the manager. The static methods keep process-wide test and debug flags and pass
 * timeout and frequency-cap settings to VAMPManager's static side.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's entry: one instance per placement, loading and showing its rewarded ads.
 */
public class VAMP {

    private static boolean testMode = false;
    private static boolean debugMode = false;

    private final VAMPManager manager;
    private VAMPListener listener;

    public VAMP(Activity activity, String placementId) {
        manager = new VAMPManager(activity, new VAMPManager.VAMPManagerListener() {
            // Not passed on, since VAMPListener has no method for state changes.
            public void onStateChanged(VAMPManager.VAMPState oldState, VAMPManager.VAMPState newState) {
            }

            public void onStartLoading(String locationId, AdResult result) {
                // Reads the field when the event arrives and skips it when null, so events before
                // setVAMPListener, or after it is given null, are dropped.
                if (listener != null) listener.onStartLoading(locationId, result);
            }

            public void onLoaded(String locationId, AdResult result, boolean succeed) {
                if (listener != null) listener.onLoaded(locationId, result, succeed);
            }

            public void onFailed(String locationId, AdResult result) {
                if (listener != null) listener.onFailed(locationId, result);
            }

            public void onCompleted(String locationId, AdResult result) {
                if (listener != null) listener.onCompleted(locationId, result);
            }

            public void onExpired(String locationId, AdResult result) {
                if (listener != null) listener.onExpired(locationId, result);
            }

            public void onClosed(String locationId, AdResult result) {
                if (listener != null) listener.onClosed(locationId, result);
            }
        });
        // Set right after the manager exists, before any load can run, so the placement id is the
        // manager's location id from the start.
        manager.setLocationId(placementId);
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void load() {
        manager.loadAd();
    }

    public boolean show() {
        return manager.show();
    }

    public static String SDKVersion() {
        return "1.0.0";
    }

    public static int SupportedOSVersion() {
        return 14;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * RewardedAd.Builder copies this flag when it builds an adapter, so a change reaches only
     * adapters built afterwards.
     */
    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /** Clamped to 5..60 seconds; each ad's load gets it. */
    public static void setMediationTimeout(int seconds) {
        VAMPManager.setMediationTimeoutSeconds(seconds);
    }

    public static void setFrequencyCap(String placementId, int impressions, int minutes) {
        VAMPManager.setFrequencyCap(placementId, impressions, minutes);
    }

    public static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        return VAMPManager.getFrequencyCappedStatus(placementId);
    }

    public static void clearFrequencyCap(Context context, String placementId) {
        VAMPManager.clearFrequencyCap(context, placementId);
    }

    public static void clearAllFrequencyCaps(Context context) {
        VAMPManager.clearAllFrequencyCaps(context);
    }

    public static void resetFrequencyCap(String placementId) {
        VAMPManager.resetFrequencyCap(placementId);
    }
}
