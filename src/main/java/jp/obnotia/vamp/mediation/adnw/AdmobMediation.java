/*
 * Wraps the Google Mobile Ads rewarded-video SDK, reached only through reflection, as one ad
 * network inside the mediation framework. The framework is expected to call configure, then load,
 * then isLoaded and show, and finally destroy. load builds an ad request from the targeting and
 * privacy settings and starts loading it. The SDK's listener callbacks arrive at an inner
 * InvocationHandler behind a dynamic proxy, which turns them into MediationEvent dispatches and
 * error notifications. The handler uses the inherited initialVideoStart and initialVideoComplete
 * flags so that the start and reward callbacks are each acted on only once.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.VAMPTargeting;
import jp.obnotia.vamp.internal.Logger;
import jp.obnotia.vamp.internal.EventDetail;
import jp.obnotia.vamp.MediationEvent;

import org.json.JSONObject;

public class AdmobMediation extends RewardedAd {
    /**
     * SDK ad instance returned by getRewardedVideoAdInstance in load; it is null before load and
     * after destroy, and isLoaded, show and destroy throw CallBeforeAllocException while it is
     * null.
     */
    private Object rewardedVideoAd;
    private String appId;
    private String adUnitId;

    /**
     * Looks up a static int constant on AdRequest by name and compares it to num; it throws if the
     * SDK class or the field cannot be found.
     */
    private static boolean matchesErrorCode(int num, String code) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> cls = Class.forName("com.google.android.gms.ads.AdRequest");
        Field f = cls.getField(code);
        // The object passed to getInt is ignored because the field is static.
        return num == f.getInt(f);
    }

    /**
     * Checks four AdRequest constants in order and returns the name of the first one equal to num,
     * so a value equal to ERROR_CODE_NO_FILL returns "ERROR_CODE_NO_FILL"; any other value returns
     * "undefined error.". Each check repeats the reflective lookup.
     */
    private static String errorCodeName(int num) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        if (matchesErrorCode(num, "ERROR_CODE_INTERNAL_ERROR")) return "ERROR_CODE_INTERNAL_ERROR";
        if (matchesErrorCode(num, "ERROR_CODE_INVALID_REQUEST")) return "ERROR_CODE_INVALID_REQUEST";
        if (matchesErrorCode(num, "ERROR_CODE_NETWORK_ERROR")) return "ERROR_CODE_NETWORK_ERROR";
        if (matchesErrorCode(num, "ERROR_CODE_NO_FILL")) return "ERROR_CODE_NO_FILL";
        return "undefined error.";
    }

    @Override
    final void configure(String appId, JSONObject params) {
        // In test mode the passed appId and params are ignored entirely.
        if (testMode) {    // if test mode.
            // AdMob sandbox AppID / AdUnitID
            this.appId = "ca-app-pub-3940256099942544~3347511713";
            this.adUnitId = "ca-app-pub-3940256099942544/5224354917";
        } else {
            this.appId = appId;
            // optString yields an empty string when "unitid" is absent; both IDs are trimmed so
            // surrounding whitespace in the config is not sent to the SDK.
            this.adUnitId = params.optString("unitid");
            if (this.adUnitId != null) this.adUnitId = this.adUnitId.trim();
            if (this.appId != null) this.appId = this.appId.trim();
        }
        // getAdNetworkVersion depends on context, so the version logged here is empty if context
        // is not set yet.
        Logger.debug("AdMob SDK ver." + getAdNetworkVersion());
    }

    @Override
    final boolean isSdkAvailable() {
        // Returns true only when all six classes resolve; the first missing one ends the check
        // with false.
        try {
            Class.forName("com.google.android.gms.ads.MobileAds");
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdRequest$Builder");
            Class.forName("com.google.android.gms.ads.reward.RewardItem");
            Class.forName("com.google.android.gms.ads.reward.RewardedVideoAd");
            Class.forName("com.google.android.gms.ads.reward.RewardedVideoAdListener");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    final boolean isSupportedOsVersion() {
        // Requires API level 14 or higher.
        return (Build.VERSION.SDK_INT >= 14);
    }

    @Override
    final boolean load() throws
            ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // All SDK classes are resolved before any SDK call, so a missing class throws
        // ClassNotFoundException to the caller before initialize runs.
        Class<?> mobileAdsCls = Class.forName("com.google.android.gms.ads.MobileAds");
        Class<?> rewardedVideoAdCls = Class.forName("com.google.android.gms.ads.reward.RewardedVideoAd");
        Class<?> adListenerCls = Class.forName("com.google.android.gms.ads.reward.RewardedVideoAdListener");
        Class<?> adRequestCls = Class.forName("com.google.android.gms.ads.AdRequest");
        Class<?> adRequestBuilderCls = Class.forName("com.google.android.gms.ads.AdRequest$Builder");
        Class<?> admobAdapterCls = Class.forName("com.google.ads.mediation.admob.AdMobAdapter");

        // initialize runs before getRewardedVideoAdInstance, which needs the initialized SDK.
        Method m = mobileAdsCls.getMethod("initialize", Context.class, String.class);
        m.invoke(null, context, this.appId);

        m = mobileAdsCls.getMethod("getRewardedVideoAdInstance", Context.class);
        rewardedVideoAd = m.invoke(null, context);

        // The listener proxy is registered before loadAd, so the loaded and failed-to-load
        // callbacks for this request reach the handler.
        RewardedVideoAdListenerHandler handler = new RewardedVideoAdListenerHandler();
        Object proxy = createProxy(adListenerCls, handler);

        m = rewardedVideoAdCls.getMethod("setRewardedVideoAdListener", adListenerCls);
        m.invoke(rewardedVideoAd, proxy);

        // Every targeting and privacy setter below acts on this builder, and all of them must run
        // before build is called.
        Object builder = adRequestBuilderCls.getConstructor().newInstance();
        if (this.targeting != null) {
            formatLog("set targeting.", (Object[]) null);
            // Set VAMPTargeting param here.
            Object tempBuilder = builder;
            // Any exception in the targeting block is caught and logged, and loading continues.
            // builder then gets whatever tempBuilder held, which is the original builder unless
            // the chain reached the reassignment below.
            try {
                Object tmpObj;
                VAMPTargeting targeting = this.targeting;

                // genderのセット.
                Class<?> adRequest = Class.forName("com.google.android.gms.ads.AdRequest");
                Class<?> adRequestBuilder = Class.forName("com.google.android.gms.ads.AdRequest$Builder");
                Field field;
                int gender = 0;
                boolean isSkip = true;
                // Only the three listed genders lead to a setGender call; any other value leaves
                // isSkip true.
                switch (targeting.getGender()) {
                    case UNKNOWN:
                        field = adRequest.getField("GENDER_UNKNOWN");
                        // The string argument is ignored because the field is static.
                        gender = field.getInt("GENDER_UNKNOWN");
                        isSkip = false;
                        break;
                    case MALE:
                        field = adRequest.getField("GENDER_MALE");
                        gender = field.getInt("GENDER_MALE");
                        isSkip = false;
                        break;
                    case FEMALE:
                        field = adRequest.getField("GENDER_FEMALE");
                        gender = field.getInt("GENDER_FEMALE");
                        isSkip = false;
                        break;
                    default:
                        break;
                }
                if (!isSkip) {
                    // tmpObj = adRequestBuilderを格納
                    m = adRequestBuilder.getMethod("setGender", int.class);
                    // setGender returns the builder, and it is kept in tmpObj so that setBirthday
                    // acts on the same chain.
                    tmpObj = m.invoke(tempBuilder, gender);
                    formatLog("setGender(" + gender + ")", (Object[]) null);
                } else {
                    formatLog("setGender skipped.", (Object[]) null);
                    tmpObj = tempBuilder;
                }

                // birthdayのセット
                Date birthDay;
                // tmpObj = adRequestBuilderを格納
                if ((birthDay = targeting.getBirthday()) != null) {
                    m = adRequestBuilder.getMethod("setBirthday", Date.class);
                    tmpObj = m.invoke(tmpObj, birthDay);
                }
                tempBuilder = tmpObj;
            } catch (Exception e) {
                Logger.warn(formatLog(e.getMessage(), (Object[]) null));
            }
            // 最後にbuilderへ格納.
            builder = tempBuilder;
        }
        // 子供向けに指定するか
        m = adRequestBuilderCls.getMethod("tagForChildDirectedTreatment", boolean.class);
        m.invoke(builder, VAMPPrivacySettings.isChildDirected());
        String log = "tagForChildDirectedTreatment(" + VAMPPrivacySettings.isChildDirected() + ")";
        formatLog(log, (Object[]) null);

        // GDPRのUnderAgeかどうか
        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
            m = adRequestBuilderCls.getMethod("setTagForUnderAgeOfConsent", int.class);
            if (VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE) {
                // getInt(null) reads the static constant.
                m.invoke(builder, adRequestCls.getField("TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE").getInt(null));
                log = "setTagForUnderAgeOfConsent(TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)";
            } else {
                m.invoke(builder, adRequestCls.getField("TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE").getInt(null));
                log = "setTagForUnderAgeOfConsent(TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)";
            }
            formatLog(log, (Object[]) null);
        }

        // Consentがある場合のみ処理.
        if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
            if (VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.DENIED) {
                // ExtraKeyで非パーソナライズのフラグを送る
                Bundle extras = new Bundle();
                // The "npa"="1" bundle is attached under the AdMobAdapter class as network extras.
                extras.putString("npa", "1");
                m = adRequestBuilderCls.getMethod("addNetworkExtrasBundle", Class.class, Bundle.class);
                m.invoke(builder, admobAdapterCls, extras);
                formatLog("addNetworkExtraBundle(admobAdapterCls, extras)", (Object[]) null);
                formatLog("the ad request URL currently includes &npa=1. ", (Object[]) null);
            }
        }

        m = adRequestBuilderCls.getMethod("build");
        Object req = m.invoke(builder);
        m = rewardedVideoAdCls.getMethod("loadAd", String.class, adRequestCls);
        m.invoke(rewardedVideoAd, this.adUnitId, req);
        // Returns true as soon as the request is issued; the load result arrives later through the
        // listener callbacks.
        return true;
    }

    @Override
    final boolean isLoaded() throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException, CallBeforeAllocException {
        if (rewardedVideoAd == null) throw new CallBeforeAllocException();
        Method m = rewardedVideoAd.getClass().getMethod("isLoaded");
        // The reflective result is a Boolean that is unboxed here.
        return (boolean) m.invoke(rewardedVideoAd);
    }

    @Override
    final void show() throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException, CallBeforeAllocException {
        if (rewardedVideoAd == null) throw new CallBeforeAllocException();
        Method m = rewardedVideoAd.getClass().getMethod("show");
        m.invoke(rewardedVideoAd);
    }

    @Override
    final void destroy() throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException, CallBeforeAllocException {
        if (rewardedVideoAd == null) throw new CallBeforeAllocException();
        Method m = rewardedVideoAd.getClass().getMethod("destroy", Context.class);
        m.invoke(rewardedVideoAd, context);
        // Cleared after destroy so that later calls throw CallBeforeAllocException instead of
        // reaching the destroyed instance.
        rewardedVideoAd = null;
    }

    @Override
    public final String getAdNetworkName() {
        return "AdMob";
    }

    @Override
    public final String getAdNetworkVersion() {
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                // getIdentifier returns 0 when the application package has no such integer
                // resource.
                int id = res.getIdentifier("google_play_services_version", "integer", context.getPackageName());
                if (id != 0) {
                    try {
                        return new Integer(context.getResources().getInteger(id)).toString();
                    } catch (Exception e) {
                        formatLog(e.getMessage(), (Object[]) null);
                    }
                }
            }
        }
        // An empty string is returned when there is no context, no resources or no resource, or
        // when reading the value failed.
        return "";
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    class RewardedVideoAdListenerHandler implements InvocationHandler {
        private AdmobMediation mediation;

        private RewardedVideoAdListenerHandler() {
            // Holds the enclosing instance so that the callbacks can reach its flags, its
            // dispatching and its error reporting.
            this.mediation = AdmobMediation.this;
        }
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException {
            byte eventCode;

            String name = method.getName();
            Logger.debug(this.mediation.formatLog(String.format("%s called.", name), args));
            switch (name) {
                case "onRewardedVideoAdLoaded":
                    eventCode = 0;
                    break;
                case "onRewardedVideoAdOpened":
                    eventCode = 1;
                    break;
                case "onRewardedVideoStarted":
                    eventCode = 2;
                    break;
                case "onRewardedVideoAdClosed":
                    eventCode = 3;
                    break;
                case "onRewarded":
                    eventCode = 4;
                    break;
                case "onRewardedVideoAdLeftApplication":
                    eventCode = 5;
                    break;
                case "onRewardedVideoAdFailedToLoad":
                    eventCode = 6;
                    break;
                default:
                    // Any unlisted method name gets -1 and falls to the default branch, which does
                    // nothing.
                    eventCode = (byte) -1;
                    break;
            }

            switch (eventCode) {
                case 0:
                    // onRewardedVideoAdLoaded
                    this.mediation.dispatchEvent(new MediationEvent(128, AdmobMediation.this.getAdNetworkName()));
                    break;
                case 2:
                    // onRewardedVideoStarted
                    if (!this.mediation.initialVideoStart) {
                        this.mediation.notifyError(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                        Logger.debug(this.mediation.formatLog("video has already been started.", (Object[]) null));
                        break;
                    }
                    // The flag is cleared before marking and dispatching, so a repeated callback
                    // hits the guard above.
                    this.mediation.initialVideoStart = false;
                    this.mediation.markVideoStarted();
                    this.mediation.dispatchEvent(new MediationEvent(64, AdmobMediation.this.getAdNetworkName()));
                    break;
                case 3:     // onRewardedVideoAdClosed
                    // If initialVideoComplete is still true at close, onRewarded never consumed
                    // it. The close then counts as a user cancel, dispatched as 24 with
                    // USER_CANCEL; otherwise a plain 8 is dispatched.
                    if (this.mediation.initialVideoComplete) {
                        Logger.debug(this.mediation.formatLog("onRewarded method has not been called yet.", (Object[]) null));
                        this.mediation.notifyError(name, VAMPError.USER_CANCEL, "", "initialVideoComplete:" + this.mediation.initialVideoComplete + " initialVideoStart:" + this.mediation.initialVideoStart);
                        this.mediation.dispatchEvent(new MediationEvent(24, AdmobMediation.this.getAdNetworkName(), VAMPError.USER_CANCEL));
                    } else {
                        this.mediation.dispatchEvent(new MediationEvent(8, AdmobMediation.this.getAdNetworkName()));
                    }
                    break;
                case 4:     // onRewarded
                    int type;
                    int num;
                    // The same single-shot guard as for start: only the first onRewarded while the
                    // flag is true is processed.
                    if (!this.mediation.initialVideoComplete) {
                        this.mediation.notifyError(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                        Logger.debug(this.mediation.formatLog("onRewarded method has already been called.", (Object[]) null));
                        break;
                    }
                    this.mediation.initialVideoComplete = false;
                    EventDetail data = new EventDetail();
                    try {
                        Class<?> rewardItemCls = Class.forName("com.google.android.gms.ads.reward.RewardItem");
                        Method getType = rewardItemCls.getMethod("getType");
                        Method getAmount = rewardItemCls.getMethod("getAmount");
                        // args[0] is the SDK reward item. For example, type "coins" with amount 10
                        // adds "type:coins" and "amount:10" to data.
                        Object rewardItem = args[0];
                        String type_s = (String) getType.invoke(rewardItem);
                        num = (int) getAmount.invoke(rewardItem);
                        data.add("type:" + type_s);
                        data.add("amount:" + num);
                        Logger.debug(this.mediation.formatLog(data.toString(), (Object[]) null));
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        this.mediation.notifyError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.warn(this.mediation.formatLog(e.getMessage(), (Object[]) null));
                    }
                    this.mediation.markVideoCompleted();
                    this.mediation.dispatchEvent(new MediationEvent(4, AdmobMediation.this.getAdNetworkName(), data));
                    break;
                case 6:     // onRewardedVideoAdFailedToLoad
                    // args[0] is the SDK's error code, boxed as an Integer and unboxed here.
                    type = (int) args[0];
                    // The event code depends on the inherited isInitialLoad: 16 for the initial
                    // load, 256 otherwise.
                    int admobErrorCode = this.mediation.isInitialLoad() ? 16 : 256;
                    Logger.debug(this.mediation.formatLog("Admob error code:" + type, (Object[]) null));
                    try {
                        VAMPError errorCode;
                        // A no-fill code maps to NO_ADSTOCK; every other code, including unknown
                        // ones, maps to ADNETWORK_ERROR.
                        if (matchesErrorCode(type, "ERROR_CODE_NO_FILL")) {
                            errorCode = VAMPError.NO_ADSTOCK;
                        } else {
                            errorCode = VAMPError.ADNETWORK_ERROR;
                        }
                        this.mediation.notifyError(name, errorCode, errorCodeName(type), "initialVideoComplete:" + this.mediation.initialVideoComplete + " initialVideoStart:" + this.mediation.initialVideoStart);
                        this.mediation.dispatchEvent(new MediationEvent(admobErrorCode, AdmobMediation.this.getAdNetworkName(), errorCode, new EventDetail().add("errorCode:" + type)));
                    } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
                        this.mediation.notifyError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.warn(this.mediation.formatLog(e.getMessage(), (Object[]) null));
                    }
                    break;
                default:
                    break;
            }

            return null;
        }
    }
}
