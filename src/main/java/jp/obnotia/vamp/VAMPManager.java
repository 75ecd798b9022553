/*
 * Runs the load-and-show cycle of one rewarded-ad placement and enforces per-placement frequency
 * caps. loadAd validates the device and parameters, then chains a consent request, an
 * advertising-ID load and an HTTP request whose response becomes an ordered list of RewardedAd
 * objects, loaded one at a time from index 0. Results from the ads, from validation and from the
 * expiration timer all pass through handleEvent, which moves vampState from IDLE through LOADING,
 * LOADED and SHOWING, and back to IDLE through reset. The frequency caps are static, keyed by
 * trimmed placement ID, changed while holding lock, and mirrored in the "jp.obnotia.vamp"
 * SharedPreferences file under keys of the form prefix.placementId. setLocationId loads the
 * persisted cap, show checks it, and impression events update it.
 */
package jp.obnotia.vamp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.network.NetworkUtils;
import jp.obnotia.vamp.util.AdvertisingIdLoader;
import jp.obnotia.vamp.util.ErrorDetail;
import jp.obnotia.vamp.util.HttpRequest;
import jp.obnotia.vamp.util.VAMPLogger;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;

/**
 * One instance serves one Activity and one locationId at a time, and every field that is not
 * static belongs to that single load-and-show cycle.
 */
class VAMPManager {

    /**
     * Held while the frequency-cap map, the FrequencyCap objects in it, or consentRequired are
     * written, so writes from the consent callback and from the static cap methods do not
     * interleave.
     */
    static final Object lock = new Object();
    /**
     * Shared by every manager and read only when ads are built, so changing it affects the next
     * successful response and not ads already created.
     */
    static int mediationTimeoutSeconds = 15; /** default */
    /**
     * Static, so the last consent callback from any manager decides the URL branch and the
     * ConsentStatus of the next request, DENIED when true and UNKNOWN when false.
     */
    static boolean consentRequired = false;

    /**
     * Static and keyed by the trimmed placement ID, so every manager using the same placement
     * shares one cap object.
     */
    private static HashMap<String, FrequencyCap> frequencyCaps = new HashMap<>();

    /**
     * Declaration order is significant because setState allows a forward move only to the next
     * ordinal.
     */
    enum VAMPState {IDLE, LOADING, LOADED, SHOWING};
    VAMPState vampState = VAMPState.IDLE;
    Activity activity;
    String locationId;
    @NonNull
    ArrayList<RewardedAd> ads = new ArrayList<>();
    /**
     * Position in ads of the network currently loading or loaded, and the one show() displays;
     * reset to 0 only when a new response replaces the list.
     */
    int currentAdIndex = 0;

    /**
     * Replaced on every loaded event and cleared by cancelTimers, so at most one expiration task
     * is pending per manager.
     */
    private Timer expirationTimer = null;
    private ExpirationTimerTask expirationTask = null;
    private VAMPManagerListener listener;

    /**
     * locationId is not set here; loadAd reports INVALID_PARAMETER until setLocationId has been
     * called with a non-empty value.
     */
    VAMPManager(Activity activity, @Nullable VAMPManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Builds preference keys such as "impression" plus "abc", giving "impression.abc".
     */
    private static String buildKey(String prefix, String placementId) {
        return prefix + "." + placementId;
    }

    /**
     * Clamps the value into 5 to 60 seconds, for example 3 becomes 5, 90 becomes 60 and 20 stays
     * 20.
     */
    static void setMediationTimeoutSeconds(int seconds) {
        int s = Math.max(5, seconds);
        s = Math.min(s, 60);
        mediationTimeoutSeconds = s;
    }

    /**
     * Removes every key in the "jp.obnotia.vamp" preferences file, not only cap keys, then empties
     * the in-memory map so later setLocationId calls start with fresh caps.
     */
    static void clearAllFrequencyCaps(Context context) {
        if (context == null) {
            VAMPLogger.error("context is null.");
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Map<String, ?> allMap = sharedPreferences.getAll();
        // An empty file needs no edit, so apply is skipped.
        if (allMap.size() > 0) {
            Set<String> keys = allMap.keySet();
            for (String key : keys) {
                editor.remove(key);
            }

            editor.apply();
        }
        synchronized (lock) {
            frequencyCaps.clear();
        }
    }

    /**
     * Removes the four persisted values and the map entry for one placement, after which
     * setFrequencyCap accepts new limits for it.
     */
    static void clearFrequencyCap(Context context, String placementId) {
        if (context == null) {
            VAMPLogger.error("context is null");
            return;
        }

        if (placementId == null) {
            VAMPLogger.error("placementId is null.");
            return;
        }
        // Trimming matches setLocationId, so " abc " and "abc" address the same stored keys.
        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            VAMPLogger.error("placementId is empty.");
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(buildKey("frequencycap/impressions", placementId));
        editor.remove(buildKey("frequencycap/timelimit", placementId));
        editor.remove(buildKey("frequencycap/starttime", placementId));
        editor.remove(buildKey("impression", placementId));
        editor.apply();

        synchronized (lock) {
            frequencyCaps.remove(placementId);
        }
    }

    /**
     * Stores the limits in memory only; they reach SharedPreferences the next time show() runs for
     * that placement with an active cap. For example 3 impressions per 60 minutes, and the call is
     * refused while the existing cap has already counted an impression.
     */
    static void setFrequencyCap(String placementId, int impressions, int minutes) {
        if (placementId == null) {
            VAMPLogger.error("placementId is null.");
            return;
        }

        placementId = placementId.trim();
        if (placementId.isEmpty()) {
            VAMPLogger.error("placementId is empty.");
            return;
        }

        if (impressions <= 0) {
            VAMPLogger.error("impressions must not be less than 1.");
            return;
        }

        // Accepts 1 to 1440 minutes, which is at most one day.
        if (minutes <= 0 || minutes > 1440) {
            VAMPLogger.error("minutes must be an integer between 1 and 1440.");
            return;
        }

        FrequencyCap fc = frequencyCaps.get(placementId);
        if (fc != null) {
            int imp = fc.getImpressions();
            // A cap that exists but has counted no impressions, such as the empty one
            // setLocationId creates, may still be given limits.
            if (imp > 0) {
                VAMPLogger.error("FrequencyCap has already been set. Please call clearFrequencyCap method before call this method.");
                return;
            }
        } else {
            fc = new FrequencyCap();
        }

        synchronized (lock) {
            fc.setImpressionLimit(impressions);
            fc.setTimeLimit(minutes);
            frequencyCaps.put(placementId, fc);
        }
    }

    /**
     * Ignores a repeated state and any forward move that skips a step, for example IDLE to LOADED,
     * while a move to IDLE is allowed from any state. The listener is told before the field
     * changes, so during onStateChanged vampState still holds the old state.
     */
    private void setState(VAMPState state) {
        // 同じ状態への変更処理は通知を行わない
        if (state == vampState) {
            return;
        }

        // ステータスの変更順番が不正な場合は通知を行わず変更処理も行わない
        if (state != VAMPState.IDLE) {
            // SHOWING is last in the order, so it can be left only through IDLE.
            if (state.ordinal() != vampState.ordinal() + 1) {
                return;
            }
        }

        if (listener != null) {
            listener.onStateChanged(vampState, state);
        }

        this.vampState = state;
    }

    /**
     * Returns false only when index is past the end of ads; otherwise it reports a start event,
     * and for an ad that is already ready also a result with code 128, and returns true. The
     * canLoad result is only logged and does not affect the return value.
     */
    private boolean loadRewardedAd(int index) {
        if (index >= ads.size()) {
            return false;
        }

        RewardedAd ad = ads.get(index);
        String adName = ad.getName();

        String message = String.format("Start loading %s. [%s]", adName, ad.isReady() ? "READY" : "NOT READY");
        VAMPLogger.debug(message);

        handleEvent(new AdResult(1, adName));

        // A ready ad is not asked to load again.
        if (ad.isReady()) {
            // 広告のロードが済んでいるのでLoadedイベントを通知
            handleEvent(new AdResult(128, adName));
            return true;
        }

        boolean ret = ad.canLoad();

        VAMPLogger.info(String.format("Load %s. [%s]", adName, ret));

        return true;
    }

    private static boolean isLoadingState(VAMPState state) {
        return state == VAMPState.LOADING;
    }

    /**
     * Returns null for a null ID and an all-zero, not-capped status when the placement has no cap
     * or its cap is inactive. When remainingTime is zero or less the reported impression count is
     * 0, while the cap object itself is left unchanged.
     */
    static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {

        if (placementId == null) {
            VAMPLogger.error("placementId is null.");
            return null;
        }

        placementId = placementId.trim();
        FrequencyCap fc = frequencyCaps.get(placementId);
        if (fc == null || !fc.isActive()) {
            return new VAMPFrequencyCappedStatus(false, 0, 0, 0, 0);
        }

        // 頻度制限の状態
        boolean isCapped = fc.isCapped();
        // インプレッション数
        int impressions = fc.getImpressions();
        // 頻度制限の上限数
        int impressionLimit = fc.getImpressionLimit();
        // 頻度制限の待ち時間（分）
        int timeLimit = fc.getTimeLimit();
        // 残り時間
        int remainingTime = fc.getRemainingTime();

        // 残り時間がなければインプレッション数は0として返す
        if (remainingTime <= 0) {
            impressions = 0;
        }
        return new VAMPFrequencyCappedStatus(isCapped, impressions, impressionLimit, timeLimit, remainingTime);
    }

    /**
     * The order matters: the state is set to IDLE first so the listener sees the change, then the
     * ads are destroyed and the pending expiration task is dropped.
     */
    private void reset() {
        setState(VAMPState.IDLE);
        destroyAds();
        cancelTimers();
    }

    /**
     * Each ad is destroyed before the list is cleared, so no loaded network object outlives its
     * entry.
     */
    final void destroyAds() {
        for (RewardedAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both references are dropped rather
     * than reused.
     */
    private void cancelTimers() {
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    /**
     * Returns at once while LOADING or SHOWING; from LOADED it drops back to IDLE and starts a new
     * request. The first failed check produces a single error result through handleEvent and
     * stops. Otherwise consent, the advertising ID and the HTTP request run as nested callbacks,
     * and LOADING is set only inside the advertising-ID callback, so a second call before then
     * passes the LOADING check.
     */
    final void loadAd() {

        if (vampState == VAMPState.LOADING) {
            VAMPLogger.debug("Loading has already been called. The current vampState is LOADING.");
            return;
        }
        if (vampState == VAMPState.SHOWING) {
            VAMPLogger.debug("Loading has already been called. The current vampState is SHOWING.");
            return;
        }
        // From LOADED this notifies the listener of the move to IDLE; the old ads stay in the list
        // until a new response replaces them.
        setState(VAMPState.IDLE);

        Activity activity = this.activity;
        String locationId = this.locationId;

        boolean shouldRequest = true;

        AdResult error = null;
        int osVersion = Build.VERSION.SDK_INT;

        // The checks run in this order, so a device below the supported version reports
        // NOT_SUPPORTED_OS_VERSION even if other checks would also fail.
        if (osVersion < VAMP.SupportedOSVersion()) {
            String message = "Supported API is " + VAMP.SupportedOSVersion() + " or higher.";
            VAMPLogger.error(message);

            error = new AdResult(16, "VAMP", VAMPError.NOT_SUPPORTED_OS_VERSION,
                    new ErrorDetail().withMessage(message));
        } else if (activity == null) {
            VAMPLogger.error("VAMP must have activity instance.");

            error = new AdResult(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage("VAMP must have activity instance."));
        } else if (activity.isFinishing()) {
            VAMPLogger.error("Parent activity of VAMP have finished.");

            error = new AdResult(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage("Parent activity of VAMP have finished."));
        } else if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            VAMPLogger.error("android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest.");

            error = new AdResult(16, "VAMP", VAMPError.SETTING_ERROR,
                    new ErrorDetail().withMessage("android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest."));
        } else if (!NetworkUtils.isNetworkConnected(activity)) {
            VAMPLogger.error("Need network connection.");

            error = new AdResult(16, "VAMP", VAMPError.NEED_CONNECTION,
                    new ErrorDetail().withMessage("Need network connection."));
        } else if (!AdvertisingIdLoader.isAvailable()) {
            VAMPLogger.error("Please get the Google Play services SDK to show ads.");

            error = new AdResult(16, "VAMP", VAMPError.SETTING_ERROR,
                    new ErrorDetail().withMessage("Please get the Google Play services SDK to show ads."));
        } else if (locationId == null || locationId.isEmpty()) {
            VAMPLogger.error("locationId is not set.");

            error = new AdResult(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage("locationId is not set."));
        }

        if (error != null) {
            handleEvent(error);
            shouldRequest = false;
        }

        if (!shouldRequest) {
            return;
        }

        VAMPPrivacySettings.requestConsent(activity, new VAMPPrivacySettings.UserConsentListener() {

            public void onRequired(boolean required) {
                synchronized (lock) {
                    consentRequired = required;
                }

                // Reads the activity field when the callback runs rather than the local copy taken
                // above.
                AdvertisingIdLoader.load(VAMPManager.this.activity, new AdvertisingIdLoader.Listener() {
                    public void onLoaded(@Nullable AdvertisingIdClient.Info info) {
                        VAMPManager manager = VAMPManager.this;
                        VAMPLogger.info("Start requestAd.");

                        // Succeeds only from IDLE, which the earlier setState(IDLE) established.
                        setState(VAMPState.LOADING);

                        boolean testMode = VAMP.isTestMode();

                        Activity activity = manager.activity;

                        // DisplayMetricsの値はdp値に変換して渡す
                        int width = 0;
                        int height = 0;
                        String orientation = "";

                        if (activity != null) {
                            Resources resources = activity.getResources();
                            DisplayMetrics dm = resources.getDisplayMetrics();
                            // Adding 0.5 before truncation rounds to the nearest dp, for example
                            // 1080 px at density 2.625 gives 411.43 plus 0.5, which is 411.
                            width = (int) (dm.widthPixels / dm.density + 0.5f);
                            height = (int) (dm.heightPixels / dm.density + 0.5f);

                            // Any orientation other than landscape or portrait leaves orientation
                            // as an empty string.
                            int displayOrientation = resources.getConfiguration().orientation;

                            if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                orientation = "landscape";
                            } else if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                orientation = "portrait";
                            }
                        }

                        VAMPPrivacySettings.ConsentStatus consentStatus
                                = consentRequired ? VAMPPrivacySettings.ConsentStatus.DENIED
                                : VAMPPrivacySettings.ConsentStatus.UNKNOWN;

                        // An explicit TRUE or FALSE age-of-consent setting overrides the
                        // child-directed flag, and UNKNOWN keeps the flag's value.
                        boolean isUnderAge = VAMPPrivacySettings.isChildDirected();
                        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
                            isUnderAge = VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE;
                        }

                        // In the consent branch the URL is built from the placement ID alone, and
                        // the display size, orientation, test mode and age values are not sent.
                        String url = null;
                        // 許諾必要フラグがtrue＆広告IDが有効な場合、既存のURLとは異なるURLを使用
                        if (consentRequired && AdNetworkInfo.isAdIdAvailable(manager.locationId, manager.activity)) {
                            String placementId = manager.locationId;
                            if (!AdNetworkInfo.isAdIdAvailable(placementId, manager.activity)) {
                                url = null;
                            } else {
                                url = String.format("https://cdn.example/adid/%s.json", placementId);
                            }
                        } else {
                            try {
                                url = AdNetworkInfo.buildRequestUrl(manager.activity, manager.locationId, null, null, testMode, consentStatus, isUnderAge, width, height, orientation);
                            } catch (Exception e) {
                                manager.handleEvent(new AdResult(16, "VAMP", VAMPError.UNKNOWN));
                                return;
                            }
                        }

                        HttpRequest httpRequest = new HttpRequest(url, new HttpRequest.Listener() {

                            public void onSuccess(int responseCode, String responseBody) {

                                VAMPLogger.info("HTTP request succeeded.");

                                // A completed request with any status other than 200 is handled as
                                // a server error, and no ads are created.
                                if (responseCode != HttpURLConnection.HTTP_OK) {
                                    VAMPLogger.error("responseCode:" + responseCode);
                                    manager.handleEvent(new AdResult(16, "VAMP", VAMPError.SERVER_ERROR,
                                            new ErrorDetail().withMessage("HTTP response code " + responseCode)));
                                    return;
                                }

                                // The response is rejected first when it is not a mediation
                                // response and then when it carries no ad, each as its own error
                                // result.
                                MediationResponse response = new MediationResponse(AdNetworkInfo.parseResponse(responseBody));
                                if (response.isNotMediation()) {
                                    String message = "Received response is not mediation. [PlacementId:" + manager.locationId + "]";
                                    VAMPLogger.error(message);
                                    manager.handleEvent(new AdResult(16, "VAMP", VAMPError.SERVER_ERROR,
                                            new ErrorDetail().withMessage(message)));
                                    return;
                                }

                                if (response.isNoAd()) {
                                    VAMPLogger.info("Received NoAd.");
                                    manager.handleEvent(new AdResult(16, "VAMP", VAMPError.NO_ADNETWORK));
                                    return;
                                }

                                // 前回のロード情報をリセット
                                manager.destroyAds();
                                manager.currentAdIndex = 0;

                                // Converted to milliseconds, for example 15 gives 15000; the clamp
                                // keeps it at most 60000.
                                long timeout = mediationTimeoutSeconds * 1000;

                                ArrayList<AdNetworkInfo> adnwInfos = response.getAdNetworks();
                                // One listener is shared by every ad of this response and forwards
                                // every callback to handleEvent, so ad events follow the same
                                // state rules as internal ones.
                                RewardedAd.Listener listener = new RewardedAd.Listener() {

                                    // RewardedAdListenerを実装
                                    public void onShown(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onClosed(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onAdClicked(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onImpression(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onLoadStart(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onLoadSucceed(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onLoadFailed(AdResult result) {
                                        manager.handleEvent(result);
                                    }

                                    public void onCompleted(AdResult result) {
                                        manager.handleEvent(result);
                                    }
                                };

                                ArrayList<String> bufferedAdnwKeys = new ArrayList<>(adnwInfos.size());
                                ArrayList<String> logAdnwKeys = new ArrayList<>(adnwInfos.size());

                                // Ads are added in response order; a network whose builder throws
                                // is skipped, so positions in ads need not match positions in
                                // adnwInfos.
                                for (AdNetworkInfo adNetworkInfo : adnwInfos) {
                                    RewardedAd ad;

                                    try {
                                        ad = new RewardedAd.Builder(manager.activity, adNetworkInfo)
                                                .setListener(listener)
                                                .setTimeout(timeout)
                                                .build();
                                    } catch (RewardedAd.BuildErrorException e) {
                                        VAMPLogger.error(e.getMessage());
                                        continue;
                                    }

                                    String adName = ad.getName();
                                    bufferedAdnwKeys.add(AdNetworkInfo.makeKey(adName, adNetworkInfo.getKey()));
                                    logAdnwKeys.add("(" + adName + " weight:" + adNetworkInfo.getWeight() + " ready:" + ad.isReady() + ")");

                                    manager.ads.add(ad);
                                }

                                // Joins the entries with commas, for example "(A weight:1
                                // ready:false),(B weight:2 ready:true)".
                                StringBuilder sb = new StringBuilder();
                                int size = logAdnwKeys.size();
                                for (int i = 0; i < size; ++i) {
                                    sb.append(logAdnwKeys.get(i));
                                    if (i < size - 1) {
                                        sb.append(",");
                                    }
                                }
                                VAMPLogger.info(sb.toString());

                                // Fails only when every build failed and ads is empty, which is
                                // reported as NO_ADSTOCK.
                                if (!manager.loadRewardedAd(manager.currentAdIndex)) {
                                    AdResult adResult = new AdResult(16, "VAMP", VAMPError.NO_ADSTOCK,
                                            new ErrorDetail().withMessage("startMediation failed."));
                                    manager.handleEvent(adResult);
                                }
                            }

                            // Any transport failure is reported as a server error, whatever the
                            // response code or body.
                            public void onError(Exception e, int responseCode, String responseBody) {
                                VAMPLogger.warn("HTTP request failed.");
                                manager.handleEvent(new AdResult(16, "VAMP", VAMPError.SERVER_ERROR,
                                        new ErrorDetail().withMessage("HTTP request failed.")));
                            }

                            // A cancelled request sends no event, so the state stays as it was.
                            public void onCancelled() {
                            }
                        });

                        AdNetworkInfo.request(httpRequest, new String[0]);
                    }
                });
            }
        });
    }

    /**
     * A null ID is logged and the previous locationId is kept. With an activity present, every
     * placement gets a cap entry even without setFrequencyCap, and persisted values replace the
     * in-memory ones key by key.
     */
    final void setLocationId(String locationId) {
        if (locationId == null) {
            VAMPLogger.error("locationId is null.");
            return;
        }

        this.locationId = locationId.trim();

        if (activity != null) {
            FrequencyCap fc = frequencyCaps.get(this.locationId);

            SharedPreferences sharedPreferences = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);

            synchronized (lock) {
                if (fc == null) {
                    fc = new FrequencyCap();
                    frequencyCaps.put(this.locationId, fc);
                }

                // The persisted values overwrite the in-memory cap, and a missing key keeps the
                // in-memory value.
                if (sharedPreferences != null) {
                    fc.setImpressionLimit(sharedPreferences.getInt(
                            buildKey("frequencycap/impressions", this.locationId), fc.getImpressionLimit()));
                    fc.setTimeLimit(sharedPreferences.getInt(
                            buildKey("frequencycap/timelimit", this.locationId), fc.getTimeLimit()));
                    fc.setImpressions(sharedPreferences.getInt(
                            buildKey("impression", this.locationId), fc.getImpressions()));
                    fc.setStartTime(sharedPreferences.getLong(
                            buildKey("frequencycap/starttime", this.locationId), fc.getStartTime()));
                }
            }
        }
    }

    /**
     * A result is tested against each kind in turn: load start, loaded, load failed, failed,
     * completed, closed or expired, impressed. A result that matches several kinds runs several
     * branches. The method returns early after a close, after a timeout that moves to another ad
     * and after an ordinary load failure.
     */
    final void handleEvent(AdResult adResult) {

        // Start events are passed on only while LOADING.
        if (adResult.isLoadStart() && listener != null) {
            if (isLoadingState(vampState)) {
                listener.onStartLoading(this.locationId, adResult);
            }
        }

        if (adResult.isLoaded()) {
            if (listener != null) {
                // The listener hears about the load while the state is still LOADING, before it
                // moves to LOADED.
                if (isLoadingState(vampState)) {
                    listener.onLoaded(this.locationId, adResult, true);
                }
            }

            setState(VAMPState.LOADED);

            // 念の為キャンセル処理
            cancelTimers();

            // 55分後に広告表示期限切れ
            expirationTimer = AdNetworkInfo.ensureTimer(expirationTimer);
            expirationTask = new ExpirationTimerTask(this);
            // 55 minutes is 55 × 60 × 1000 = 3,300,000 ms, after which the task feeds an event
            // back into handleEvent on its handler's thread.
            expirationTimer.schedule(expirationTask, 55 * 60 * 1000);
        }

        if (adResult.isLoadFailed()) {
            if (listener != null) {
                if (isLoadingState(vampState)) {
                    listener.onLoaded(this.locationId, adResult, false);
                }
            }

            // A timeout scans forward from the next index for the first available ad. For example,
            // with currentAdIndex 0 and three ads where only the third is available, index becomes
            // 2 and loading continues there. With none found, the result is replaced by a
            // MEDIATION_TIMEOUT error that runs through the later branches of this same call.
            if (adResult.getError() == VAMPError.MEDIATION_TIMEOUT) {
                int index = -1;
                // ロード中にタイムアウトが発生
                // まだロードが終わってない広告があるか確認する
                int updateIndex = currentAdIndex;
                ArrayList<RewardedAd> list = this.ads;
                while (++updateIndex < list.size()) {
                    if (list.get(updateIndex).isAvailable()) {
                        // ロードしてもいいものを検出
                        index = updateIndex;
                        break;
                    }
                }

                if (index == -1) {
                    adResult = new AdResult(16, "VAMP", VAMPError.MEDIATION_TIMEOUT);
                } else {
                    currentAdIndex = index;
                    loadRewardedAd(currentAdIndex);
                    return;
                }
            } else {
                // 正常な失敗処理
                if (vampState != VAMPState.LOADING) {
                    VAMPLogger.info("LoadFailed called. The current vampState is not LOADING.");
                    return;
                }

                int index = ++currentAdIndex;
                if (!loadRewardedAd(index)) {
                    AdResult result = new AdResult(16, "VAMP", VAMPError.NO_ADSTOCK,
                            new ErrorDetail().withMessage("Failed to all adnetwork."));
                    handleEvent(result);
                }
                return;
            }
        }

        // A failure notifies the listener and then resets, which destroys every ad and cancels the
        // expiration task.
        if (adResult.isFailed()) {
            if (listener != null) {
                listener.onFailed(this.locationId, adResult);
            }
            reset();
        }

        if (adResult.isCompleted()) {
            if (listener != null) {
                // Completion is reported only while SHOWING or after a reset to IDLE.
                if (vampState == VAMPState.SHOWING ||
                        vampState == VAMPState.IDLE) {
                    listener.onCompleted(this.locationId, adResult);
                }
            }
        }

        // A close resets and returns, so the impression branch below never runs for that result.
        if (adResult.isClosed()) {
            if (listener != null) {
                listener.onClosed(this.locationId, adResult);
            }
            reset();
            return;
        } else if (adResult.isExpired()) {
            if (listener != null) {
                // Expiry is reported only while an ad is LOADED; the reset happens in any state.
                if (vampState == VAMPState.LOADED) {
                    listener.onExpired(this.locationId, adResult);
                }
            }
            reset();
        }

        // Each impression adds one to the count, and the first one sets the start time that opens
        // the cap window. Both values are then persisted, provided an activity is present.
        if (adResult.isImpressed()) {
            // FrequencyCappingの処理
            FrequencyCap fc = frequencyCaps.get(this.locationId);
            if (fc != null && fc.isActive()) {
                synchronized (lock) {
                    int imp = fc.getImpressions();
                    imp += 1;
                    fc.setImpressions(imp);

                    VAMPLogger.info("FrequencyCap " + imp);

                    if (imp == 1) {
                        fc.setStartTime(System.currentTimeMillis());
                    }
                }

                if (activity != null) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putInt(buildKey("impression", this.locationId), fc.getImpressions());
                        editor.putLong(buildKey("frequencycap/starttime", this.locationId), fc.getStartTime());
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Works only in LOADED; any other state gives a NOT_LOADED_AD result and false. A true result
     * means the ad was posted to the main thread, not that it has appeared.
     */
    final boolean show() {
        if (vampState == VAMPState.LOADED) {
            if (activity == null || activity.isFinishing()) {
                VAMPLogger.error("activity is null or finishing.");
                handleEvent(new AdResult(16, "VAMP", VAMPError.INVALID_PARAMETER,
                        new ErrorDetail().withMessage("activity is null or finishing.")));
                return false;
            }

            // 頻度制限のチェック処理
            FrequencyCap fc = frequencyCaps.get(this.locationId);
            // An elapsed window clears the count and start time, and then all four cap values are
            // persisted; this is where limits from setFrequencyCap first reach SharedPreferences.
            if (fc != null && fc.isActive()) {
                synchronized (lock) {
                    int time = fc.getRemainingTime();
                    if (time <= 0) {
                        // reset
                        fc.setImpressions(0);
                        fc.setStartTime(0);
                    }
                }

                if (activity != null) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putInt(buildKey("impression", this.locationId), fc.getImpressions());
                        editor.putInt(buildKey("frequencycap/timelimit", this.locationId), fc.getTimeLimit());
                        editor.putInt(buildKey("frequencycap/impressions", this.locationId), fc.getImpressionLimit());
                        editor.putLong(buildKey("frequencycap/starttime", this.locationId), fc.getStartTime());
                        editor.apply();
                    }
                }

                // A capped placement gives a FREQUENCY_CAPPED result, show returns false and the
                // state is not moved to SHOWING here.
                if (fc.isCapped()) {
                    VAMPLogger.info("Frequency capped.");
                    handleEvent(new AdResult(16, "VAMP", VAMPError.FREQUENCY_CAPPED,
                            new ErrorDetail().withMessage("Frequency capped.")));
                    return false;
                }
            }

            // SHOWING is set before the network check, so a connection failure is delivered while
            // in SHOWING.
            setState(VAMPState.SHOWING);

            // show直前にインターネットに繋がっているかチェック
            if (!NetworkUtils.isNetworkConnected(activity)) {
                VAMPLogger.error("Need network connection.");
                handleEvent(new AdResult(16, "VAMP", VAMPError.NEED_CONNECTION,
                        new ErrorDetail().withMessage("Need network connection.")));
                return false;
            }

            final VAMPManager manager = this;

            // The ad is shown on the main looper whatever thread called show().
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // An index outside the list shows nothing and sends no event.
                    if (manager.currentAdIndex >= manager.ads.size()) {
                        return;
                    }

                    // 表示前に期限切れタイマーをキャンセル
                    manager.cancelTimers();

                    RewardedAd ad = manager.ads.get(manager.currentAdIndex);
                    ad.show(manager.activity);
                }
            });

            return true;
        } else {
            handleEvent(new AdResult(16, "VAMP", VAMPError.NOT_LOADED_AD));
            return false;
        }
    }

    /**
     * Clears the count and start time in memory only; SharedPreferences keeps the old values until
     * show() or an impression writes them again.
     */
    static void resetFrequencyCap(String placementId) {
        if (placementId == null) {
            VAMPLogger.error("placementId is null.");

            return;
        }

        placementId = placementId.trim();
        if (placementId.isEmpty()) {
            VAMPLogger.error("placementId is empty.");

            return;
        }

        FrequencyCap fc = frequencyCaps.get(placementId);

        synchronized (lock) {
            if (fc != null) {
                fc.setImpressions(0);
                fc.setStartTime(0);
            }
        }
    }

    /**
     * Runs on the Timer's thread and posts the expiry back through a Handler. Because the
     * no-argument Handler binds to the Looper of the thread that builds the task, it must be
     * constructed on a thread with a Looper. The weak reference lets a pending timer avoid keeping
     * the manager reachable.
     */
    static class ExpirationTimerTask extends TimerTask {

        private Handler handler = new Handler();
        private WeakReference<VAMPManager> managerRef;

        ExpirationTimerTask(VAMPManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        public void run() {
            final ExpirationTimerTask task = this;
            handler.post(new Runnable() {
                public void run() {
                    VAMPManager manager = managerRef.get();
                    if (manager != null) {
                        VAMPLogger.info("Expired.");
                        manager.handleEvent(new AdResult(32, "VAMP"));
                    }
                    // Cancelling itself makes the task one-shot even if the Timer would run it
                    // again.
                    task.cancel();
                }
            });
        }
    }

    /**
     * Receives the manager's events, each tagged with the current locationId; onStateChanged is
     * called before vampState takes the new value.
     */
    interface VAMPManagerListener {
        void onStateChanged(VAMPState oldState, VAMPState newState);

        void onStartLoading(String locationId, AdResult result);

        void onLoaded(String locationId, AdResult result, boolean succeed);

        void onFailed(String locationId, AdResult result);

        void onCompleted(String locationId, AdResult result);

        void onExpired(String locationId, AdResult result);

        void onClosed(String locationId, AdResult result);
    }
}
