/*
 * Base class for one ad network's rewarded ad. Builder picks the adapter from the network name in
 * a server entry, rejects it if its SDK or the OS level is unsupported, then fills the shared
 * fields and calls initialize. canLoad starts the adapter's load with a timeout on the main
 * thread. The adapter reports its events through notifyResult, which posts them to the main
 * thread, filters load results and routes each to one Listener method. The loading flag decides
 * whether a load's result or its timeout wins: whichever runs first on the main thread clears the
 * flag, and the other is then ignored.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jp.obnotia.vamp.AdNetworkInfo;
import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.util.ErrorDetail;
import jp.obnotia.vamp.util.VAMPLogger;

/**
 * One ad network's rewarded ad. VAMPManager drives the public side; each adapter fills in the hooks
 * and reports what its SDK tells through notifyResult, which hands each result to the listener on
 * the main thread.
 */
public abstract class RewardedAd {

    public interface Listener {
        void onShown(AdResult result);

        void onClosed(AdResult result);

        void onAdClicked(AdResult result);

        void onImpression(AdResult result);

        void onLoadStart(AdResult result);

        void onLoadSucceed(AdResult result);

        void onLoadFailed(AdResult result);

        void onCompleted(AdResult result);
    }

    public static class BuildErrorException extends Exception {
        BuildErrorException(String message) {
            super(message);
        }
    }

    /**
     * Makes the adapter that an entry of the ad server's answer names.
     */
    public static class Builder {
        private final Activity activity;
        private final AdNetworkInfo info;
        private Listener listener;
        private long timeout;

        public Builder(Activity activity, AdNetworkInfo info) {
            this.activity = activity;
            this.info = info;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * One network name is known. Any other name, an absent SDK or an unsupported OS level
         * throws. The fields are filled only after these checks, and before initialize, so
         * initialize can use them.
         */
        public RewardedAd build() throws BuildErrorException {
            String name = info.getName();
            RewardedAd ad;
            if ("Tapjoy".equals(name)) {
                ad = new TapjoyMediation();
            } else {
                throw new BuildErrorException("Unknown ad network: " + name);
            }
            if (!ad.isSDKAvailable()) {
                throw new BuildErrorException(name + " SDK is not available.");
            }
            if (!ad.isSupportedOSVersion()) {
                throw new BuildErrorException(name + " does not support this OS version.");
            }
            ad.activity = activity;
            // Copied once here, so later VAMP.setDebugMode calls do not reach adapters already
            // built.
            ad.debugMode = VAMP.isDebugMode();
            ad.listener = listener;
            ad.timeout = timeout;
            ad.initialize(info.getAppId(), info.getParams());
            return ad;
        }
    }

    Activity activity;
    boolean debugMode;
    boolean initialVideoStart;
    boolean initialVideoComplete;

    /**
     * Bound to the main looper, so the timeout and every reported result run there, whichever
     * thread schedules them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    Listener listener;
    long timeout;
    private boolean loading;
    private boolean loadFailed;
    private boolean showing;

    /**
     * Acts only if no load result came first. It marks the load failed and calls onLoadFailed
     * directly with a 256 MEDIATION_TIMEOUT result, bypassing notifyResult, so a result arriving
     * later is dropped by the loading check there.
     */
    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            if (loading) {
                loading = false;
                loadFailed = true;
                VAMPLogger.warn(log("load timed out.", null));
                if (listener != null) {
                    listener.onLoadFailed(new AdResult(256, getAdNetworkName(), VAMPError.MEDIATION_TIMEOUT));
                }
            }
        }
    };

    // adapter hooks
    public abstract String getAdNetworkName();

    public abstract String getAdNetworkVersion();

    abstract boolean isSDKAvailable();

    abstract boolean isSupportedOSVersion();

    abstract void initialize(String appId, JSONObject params);

    abstract boolean load() throws Exception;

    abstract boolean isAdLoaded() throws Exception;

    abstract void show() throws Exception;

    abstract void release();

    // manager side
    public String getName() {
        return getAdNetworkName();
    }

    /**
     * Any exception from the adapter is logged and counts as not ready.
     */
    public boolean isReady() {
        try {
            return isAdLoaded();
        } catch (Exception e) {
            VAMPLogger.error(log("isReady failed: " + e, null));
            return false;
        }
    }

    /**
     * Starts a load with its timeout running; false when it could not start, a load-failed result
     * then following.
     */
    public boolean canLoad() {
        // The flags are set and the timeout is posted before load() runs, so a result the adapter
        // reports during load() already finds loading true.
        loading = true;
        loadFailed = false;
        // Drops a timeout left from an earlier load. The delay is 0 if setTimeout was never
        // called, and the timeout then fires on the main thread's next pass.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
        try {
            if (load()) {
                return true;
            }
            reportError("load", VAMPError.ADNETWORK_ERROR, "", "load returned false.");
        } catch (Exception e) {
            reportError("load", VAMPError.ADNETWORK_ERROR, "", String.valueOf(e));
        }
        // When the load did not start, this 256 result reaches onLoadFailed later on the main
        // thread, after canLoad has returned false. Running it also cancels the timeout posted
        // above.
        notifyResult(new AdResult(256, getAdNetworkName(), VAMPError.ADNETWORK_ERROR));
        return false;
    }

    /**
     * Not failed nor timed out: it may still be loaded.
     */
    public boolean isAvailable() {
        // True before any load and after a successful one. It turns false only from a load-failed
        // result or the timeout, and canLoad sets it back to true.
        return !loadFailed;
    }

    /**
     * Points the adapter at the activity to show in and sets the flags before calling the hook. If
     * the hook throws, a 16 result carrying the exception text is posted. That result clears
     * showing and, through dispatch's last branch, reaches onShown.
     */
    public void show(Activity activity) {
        this.activity = activity;
        initialVideoStart = true;
        initialVideoComplete = true;
        showing = true;
        try {
            show();
        } catch (Exception e) {
            reportError("show", VAMPError.ADNETWORK_ERROR, "", String.valueOf(e));
            notifyResult(new AdResult(16, getAdNetworkName(), VAMPError.ADNETWORK_ERROR,
                    new ErrorDetail().withMessage(String.valueOf(e))));
        }
    }

    /**
     * Cancels the timeout and clears loading and the listener before release. Results posted
     * earlier are then dropped by the loading check if they are load results, and reach no one
     * otherwise.
     */
    public void destroy() {
        handler.removeCallbacks(timeoutTask);
        loading = false;
        listener = null;
        release();
    }

    // adapter helpers
    String log(String message, Object[] args) {
        // Always returns the prefixed text for the caller to pass to VAMPLogger, but writes it at
        // debug level only in debug mode. For example, message "load timed out." with args {3}
        // from a network named N gives "[N] load timed out. [3]".
        String text = "[" + getAdNetworkName() + "] " + message + (args == null ? "" : " " + Arrays.toString(args));
        if (debugMode) {
            VAMPLogger.debug(text);
        }
        return text;
    }

    void reportError(String method, VAMPError error, String code, String message) {
        VAMPLogger.error(log(method + " " + error + " code:" + code + " message:" + message, null));
    }

    /**
     * Only logs, and only in debug mode; nothing reaches the listener.
     */
    void onVideoStarted() {
        log("video started.", null);
    }

    void onVideoCompleted() {
        log("video completed.", null);
    }

    boolean isShowing() {
        return showing;
    }

    /**
     * Hands the result to the listener on the main thread. A load result is taken only while a load
     * is under way (not after its timeout).
     */
    void notifyResult(final AdResult result) {
        handler.post(new Runnable() {
            public void run() {
                // A load result counts only while loading. The first one clears the flag and
                // cancels the timeout, and loadFailed then records whether that result was a
                // failure.
                if (result.isLoaded() || result.isLoadFailed()) {
                    if (!loading) {
                        log("load result dropped: " + result, null);
                        return;
                    }
                    loading = false;
                    loadFailed = result.isLoadFailed();
                    handler.removeCallbacks(timeoutTask);
                }
                if (result.isFailed() || result.isClosed()) {
                    showing = false;
                }
                if (listener != null) {
                    dispatch(listener, result);
                }
            }
        });
    }

    /**
     * Checks bits in a fixed order and calls only the first match, so a combined code reaches one
     * method: 72 (closed and impressed) goes to onImpression, not onClosed. Codes with none of the
     * checked bits, such as 16 or 32, go to onShown. dispatch never calls onAdClicked.
     */
    private static void dispatch(Listener listener, AdResult result) {
        if (result.isLoaded()) {
            listener.onLoadSucceed(result);
        } else if (result.isLoadFailed()) {
            listener.onLoadFailed(result);
        } else if (result.isImpressed()) {
            listener.onImpression(result);
        } else if (result.isCompleted()) {
            listener.onCompleted(result);
        } else if (result.isClosed()) {
            listener.onClosed(result);
        } else if (result.isLoadStart()) {
            listener.onLoadStart(result);
        } else {
            // a failure while showing
            listener.onShown(result);
        }
    }

    /**
     * Builds a dynamic proxy implementing just the given interface, defined in that interface's
     * class loader. Every call on it, including equals, hashCode and toString, goes to the
     * handler.
     */
    static Object createProxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
