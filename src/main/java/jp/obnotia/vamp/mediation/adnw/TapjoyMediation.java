/*
 * Adapts the Tapjoy SDK to the rewarded-ad base class, reaching every Tapjoy class and method only
 * through reflection. initialize stores the trimmed key and placement name and picks one of two
 * connectors, and load then either connects or requests content. Connection and placement results
 * come back through InvocationHandler objects passed to createProxy, and these report progress by
 * calling notifyResult with AdResult codes. show attaches a video listener that reports the first
 * start and completion. The connector and its cached placement are shared by all methods, so
 * initialize must run before load, isAdLoaded or show.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.util.ErrorDetail;
import jp.obnotia.vamp.util.VAMPLogger;
import jp.obnotia.vamp.AdResult;

import org.json.JSONObject;

/**
 * Rewarded-ad adapter in which every Tapjoy type is loaded by name with Class.forName and every
 * SDK call goes through Method.invoke, so isSDKAvailable can check that the needed classes are
 * present.
 */
public class TapjoyMediation extends RewardedAd
{
    /**
     * Key passed to connect or limitedConnect; initialize trims surrounding whitespace from it.
     */
    private String sdkKey;
    /**
     * Placement to load and show; every placement and video callback compares the event's
     * placement name with this and ignores the event when they differ.
     */
    private String placementName;
    /**
     * Chosen in initialize and null until then, so load, isAdLoaded and show depend on initialize
     * having run first.
     */
    private ITapjoyConnector connector;

    // Wraps the two Tapjoy connection modes (connect / limitedConnect).
    interface ITapjoyConnector
    {
        /**
         * Starts an asynchronous connection; success or failure arrives later through
         * TJConnectListenerHandler.
         */
        void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

        boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

        /**
         * Returns the placement for placementName, creating it on the first call and returning the
         * same object afterwards.
         */
        Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Connector for the full connect mode, which passes a Hashtable of connect flags to
     * Tapjoy.connect.
     */
    class TapjoySimpleConnector implements ITapjoyConnector {
        /**
         * Cached placement; each initialize creates a new connector, so a fresh placement is built
         * after reinitializing.
         */
        private Object placement;

        @Override
        public final void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Class<?> connectFlagClass = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListenerClass = Class.forName("com.tapjoy.TJConnectListener");
            // Reads the flag key from the static field ENABLE_LOGGING rather than spelling it out,
            // and maps it to debugMode as text, so debugMode true gives the value "true".
            String loggingFlag = (String) connectFlagClass.getField("ENABLE_LOGGING").get(null);
            Hashtable<String, String> connectFlags = new Hashtable<>();
            connectFlags.put(loggingFlag, Boolean.toString(debugMode));
            Method connectMethod = tapjoyClass.getMethod("connect", Context.class, String.class, Hashtable.class, connectListenerClass);
            log("call connect.", null);
            // The target is null because connect is static; when onConnectSuccess fires, the
            // handler calls requestContent.
            connectMethod.invoke(null, activity, sdkKey, connectFlags, createProxy(connectListenerClass, new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Static call whose boxed Boolean result is unboxed by the cast.
            return (Boolean) Class.forName("com.tapjoy.Tapjoy").getMethod("isConnected").invoke(null);
        }

        @Override
        public final Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            // Built only once per connector, so the placement listener proxy is attached a single
            // time and later calls reuse the same placement.
            if (this.placement == null) {
                Class<?> placementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                this.placement = tapjoyClass.getMethod("getPlacement", String.class, placementListenerClass).invoke(null, placementName, createProxy(placementListenerClass, new TJPlacementListenerHandler()));
                Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                // The new placement is tagged with a mediation name and the adapter version before
                // it is returned or cached for reuse.
                placementClass.getMethod("setMediationName", String.class).invoke(this.placement, "ad-generation");
                log("setMediationName(ad-generation)", null);
                placementClass.getMethod("setAdapterVersion", String.class).invoke(this.placement, VAMP.SDKVersion());
                log("setAdapterVersion(" + VAMP.SDKVersion() + ")", null);
            }
            return this.placement;
        }
    }

    /**
     * Connector for the limited connect mode, which takes no connect flags and uses the limited
     * variants of the connect and placement calls.
     */
    class TapjoyLimitedConnector implements ITapjoyConnector {
        private Object placement;

        @Override
        public final void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListenerClass = Class.forName("com.tapjoy.TJConnectListener");
            // Debug output is switched on only when debugMode is true; when it is false no call is
            // made and the SDK's own setting is left as it is.
            if (debugMode) {
                tapjoyClass.getMethod("setDebugEnabled", Boolean.TYPE).invoke(null, debugMode);
                log("setDebugEnabled(" + debugMode + ")", null);
            }
            log("call limitedConnect.", null);
            tapjoyClass.getMethod("limitedConnect", Context.class, String.class, connectListenerClass).invoke(null, activity, sdkKey, createProxy(connectListenerClass, new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Checks the limited session, so load decides whether to connect based on the mode
            // this connector uses.
            return (Boolean) Class.forName("com.tapjoy.Tapjoy").getMethod("isLimitedConnected").invoke(null);
        }

        @Override
        public final Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            if (this.placement == null) {
                Class<?> placementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                // Uses getLimitedPlacement so the placement belongs to the limited session started
                // by limitedConnect.
                this.placement = tapjoyClass.getMethod("getLimitedPlacement", String.class, placementListenerClass).invoke(null, placementName, createProxy(placementListenerClass, new TJPlacementListenerHandler()));
                Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                placementClass.getMethod("setMediationName", String.class).invoke(this.placement, "ad-generation");
                log("setMediationName(ad-generation)", null);
                placementClass.getMethod("setAdapterVersion", String.class).invoke(this.placement, VAMP.SDKVersion());
                log("setAdapterVersion(" + VAMP.SDKVersion() + ")", null);
            }
            return this.placement;
        }
    }

    // Proxy handler for com.tapjoy.TJConnectListener.
    class TJConnectListenerHandler implements InvocationHandler {
        private TJConnectListenerHandler() {
        }

        /**
         * Turns the listener method name into a local event number: success requests content,
         * failure reports an ADNETWORK_ERROR result, and any other method only logs and returns
         * null.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            int event;
            String name = method.getName();
            // log builds the message text and its result is passed on to VAMPLogger.debug.
            VAMPLogger.debug(log(String.format("%s called.", name), args));
            switch (name) {
                case "onConnectSuccess":
                    event = 0;
                    break;
                case "onConnectFailure":
                    event = 1;
                    break;
                default:
                    event = -1;
                    break;
            }
            switch (event) {
                case 0:
                    // Content is requested only after the connection succeeds; the outcome then
                    // arrives through TJPlacementListenerHandler.
                    requestContent();
                    break;
                case 1:
                    // Result code depends on whether an ad is on screen: 256 normally, or 16 when
                    // isShowing() is true.
                    int resultCode = 256;
                    if (isShowing()) {
                        resultCode = 16;
                    }
                    VAMPError vampError = VAMPError.ADNETWORK_ERROR;
                    // Connection failures carry no code or message, so both are passed as empty
                    // strings.
                    reportError(name, vampError, "", "");
                    notifyResult(new AdResult(resultCode, getAdNetworkName(), vampError));
                    break;
            }
            return null;
        }
    }

    // Proxy handler for com.tapjoy.TJPlacementListener.
    class TJPlacementListenerHandler implements InvocationHandler {
        private TJPlacementListenerHandler() {
        }

        /**
         * Maps placement listener methods to event numbers; content show, purchase and reward
         * requests and unknown methods do nothing and return null.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            int event;
            String name = method.getName();
            VAMPLogger.debug(log(String.format("%s called.", name), args));
            switch (name) {
                case "onRequestSuccess":
                    event = 0;
                    break;
                case "onRequestFailure":
                    event = 1;
                    break;
                case "onContentReady":
                    event = 2;
                    break;
                case "onContentShow":
                    event = 3;
                    break;
                case "onContentDismiss":
                    event = 4;
                    break;
                case "onPurchaseRequest":
                    event = 5;
                    break;
                case "onRewardRequest":
                    event = 6;
                    break;
                default:
                    event = -1;
                    break;
            }
            // Defaults used only by the request-failure branch; if the TJError fields cannot be
            // read they stay 0 and empty.
            String errorMessage = "";
            int errorCode = 0;
            switch (event) {
                case 0:
                    try {
                        // args[0] is the placement; an event for another placement name is
                        // dropped, and a reflection failure is reported as ADNETWORK_ERROR without
                        // calling notifyResult.
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    // On request success with content available nothing is reported yet, since
                    // readiness is reported by onContentReady; with no content the result is
                    // NO_ADSTOCK with code 256.
                    if (isContentAvailable()) {
                        return null;
                    }
                    log("isContentAvailable is false.", null);
                    reportError(name, VAMPError.NO_ADSTOCK, "", "isContentAvailable is false.");
                    notifyResult(new AdResult(256, getAdNetworkName(), VAMPError.NO_ADSTOCK));
                    return null;
                case 1:
                    // Same placement-name filter as the other placement events.
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    try {
                        Class<?> errorClass = Class.forName("com.tapjoy.TJError");
                        Object error = args[1];
                        // Passes when TJError can be assigned to the argument's runtime class, as
                        // when that class is TJError itself; otherwise the defaults are kept.
                        if (error.getClass().isAssignableFrom(errorClass)) {
                            // code and message are public fields of TJError, read by reflection.
                            Field codeField = errorClass.getField("code");
                            Field messageField = errorClass.getField("message");
                            errorCode = codeField.getInt(error);
                            errorMessage = (String) messageField.get(error);
                        }
                    } catch (Exception e) {
                        // A failure here is only logged; the error is still reported below with
                        // the default code and message.
                        VAMPLogger.error(log(e.getMessage(), null));
                    }
                    VAMPLogger.debug(log("Tapjoy error code:" + errorCode + " error message:" + errorMessage, null));
                    reportError(name, VAMPError.ADNETWORK_ERROR, String.valueOf(errorCode), errorMessage);
                    // Detail text puts the code in parentheses before the message, so code 5 with
                    // message "timeout" gives "(5)timeout".
                    notifyResult(new AdResult(256, getAdNetworkName(), VAMPError.ADNETWORK_ERROR, new ErrorDetail().withMessage("(" + errorCode + ")" + errorMessage)));
                    return null;
                case 2:
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    // Content ready for this placement is reported with code 128.
                    notifyResult(new AdResult(128, getAdNetworkName()));
                    return null;
                // Content show is ignored here; the start is reported by the video listener
                // instead.
                case 3:
                    return null;
                case 4:
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    // Dismissal of this placement's content is reported with code 8.
                    notifyResult(new AdResult(8, getAdNetworkName()));
                    return null;
                default:
                    return null;
            }
        }
    }

    // Proxy handler for com.tapjoy.TJPlacementVideoListener.
    class TJPlacementVideoListenerHandler implements InvocationHandler {
        private TJPlacementVideoListenerHandler() {
        }

        /**
         * Handles the video listener attached in show; start and completion are each reported
         * once, gated by the base-class flags initialVideoStart and initialVideoComplete.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            int event;
            String name = method.getName();
            VAMPLogger.debug(log(String.format("%s called.", name), args));
            switch (name) {
                case "onVideoStart":
                    event = 0;
                    break;
                case "onVideoError":
                    event = 1;
                    break;
                case "onVideoComplete":
                    event = 2;
                    break;
                default:
                    event = -1;
                    break;
            }
            switch (event) {
                case 0:
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    // The first start clears the flag, calls onVideoStarted and reports code 64;
                    // any later start is reported as an error and produces no result.
                    if (initialVideoStart) {
                        initialVideoStart = false;
                        onVideoStarted();
                        notifyResult(new AdResult(64, getAdNetworkName()));
                        return null;
                    } else {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                        log("initialVideoStart is false.", null);
                        return null;
                    }
                case 1:
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    VAMPError vampError = VAMPError.ADNETWORK_ERROR;
                    // args[1] is used directly as the error text; it is joined to the flag state
                    // with no separator, so "fail" gives "failinitialVideoStart:false
                    // initialVideoComplete:true".
                    String errorMessage = (String) args[1];
                    reportError(name, vampError, "", errorMessage + "initialVideoStart:" + initialVideoStart + " initialVideoComplete:" + initialVideoComplete);
                    // Result code 16 while an ad is showing, otherwise 256.
                    notifyResult(new AdResult(isShowing() ? 16 : 256, getAdNetworkName(), vampError));
                    return null;
                case 2:
                    try {
                        Object placement = args[0];
                        String eventPlacementName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placement);
                        if (!eventPlacementName.equals(placementName)) {
                            log("pName:" + eventPlacementName + " placementName:" + placementName + " not equal.", null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        VAMPLogger.error(log(e.getMessage(), null));
                        return null;
                    }
                    // The first completion clears the flag, calls onVideoCompleted and reports
                    // code 4; any later completion is reported as an error only.
                    if (initialVideoComplete) {
                        initialVideoComplete = false;
                        onVideoCompleted();
                        notifyResult(new AdResult(4, getAdNetworkName()));
                        return null;
                    } else {
                        reportError(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                        log("initialVideoComplete is false.", null);
                        return null;
                    }
                default:
                    return null;
            }
        }
    }

    /**
     * Delegates to the connector, so the check matches the connection mode chosen in initialize.
     */
    private boolean isTapjoyConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return this.connector.isConnected();
    }

    /**
     * Calling getPlacement can create the placement as a side effect; a null placement counts as
     * no content.
     */
    private boolean isContentAvailable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object placement = this.connector.getPlacement();
        if (placement != null) {
            return (Boolean) Class.forName("com.tapjoy.TJPlacement").getMethod("isContentAvailable").invoke(placement);
        }
        VAMPLogger.debug(log("current placement is null.", null));
        return false;
    }

    @Override
    public final String getAdNetworkName() {
        // The name separates the two modes and is used in every AdResult; before initialize the
        // connector is null and the name is "Tapjoy".
        if (this.connector instanceof TapjoyLimitedConnector) {
            return "Tapjoy_c";
        }
        return "Tapjoy";
    }

    @Override
    public final String getAdNetworkVersion() {
        // If the SDK call fails the message is logged and an empty version is returned.
        try {
            return (String) Class.forName("com.tapjoy.Tapjoy").getMethod("getVersion").invoke(null);
        } catch (Exception e) {
            log(e.getMessage(), null);
            return "";
        }
    }

    @Override
    final boolean isSDKAvailable() {
        // Checks each of the seven classes the reflective code loads; any missing one makes the
        // SDK unavailable.
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TJError");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    final boolean isSupportedOSVersion() {
        // Requires Android API level 14 or higher.
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Stores the key and the "placement" parameter, trimmed, and picks the limited connector only
     * when "limitedConnect" is true (optBoolean gives false when absent); each call replaces the
     * connector and its cached placement.
     */
    @Override
    final void initialize(String sdkKey, JSONObject params) {
        this.sdkKey = sdkKey;
        this.placementName = params.optString("placement");
        if (this.sdkKey != null) {
            this.sdkKey = this.sdkKey.trim();
        }
        if (this.placementName != null) {
            this.placementName = this.placementName.trim();
        }
        if (params.optBoolean("limitedConnect")) {
            log("LimitedConnect.", null);
            this.connector = new TapjoyLimitedConnector();
        } else {
            log("SimpleConnect.", null);
            this.connector = new TapjoySimpleConnector();
        }
        // Runs after the connector is set, so the logged name reflects the chosen mode.
        VAMPLogger.debug(getAdNetworkName() + " SDK ver." + getAdNetworkVersion());
    }

    /**
     * Sets the activity and privacy flags, then connects or requests content; it returns true at
     * once because every load outcome arrives later through the listener proxies.
     */
    @Override
    final boolean load() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
        // The activity is handed to Tapjoy before any privacy, connect or content call.
        tapjoyClass.getMethod("setActivity", Activity.class).invoke(null, this.activity);
        // Consent is sent only when known: ACCEPTED gives "1" and any other known status gives
        // "0"; UNKNOWN sends nothing.
        if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
            try {
                Method method = tapjoyClass.getMethod("setUserConsent", String.class);
                if (VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED) {
                    method.invoke(null, "1");
                    log("setUserConsent(1)", null);
                } else {
                    method.invoke(null, "0");
                    log("setUserConsent(0)", null);
                }
            } catch (Exception e) {
                // Failures of the privacy calls are only logged, so loading continues without
                // them.
                VAMPLogger.error(log(e.getMessage(), null));
            }
        }
        // A known age setting decides the flag (TRUE gives true, others false); when it is UNKNOWN
        // the child-directed setting is used, so child-directed true sends belowConsentAge(true).
        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
            try {
                Method method = tapjoyClass.getMethod("belowConsentAge", Boolean.TYPE);
                boolean belowConsentAge = VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE;
                method.invoke(null, belowConsentAge);
                log("belowConsentAge(" + belowConsentAge + ")", null);
            } catch (Exception e) {
                VAMPLogger.error(log(e.getMessage(), null));
            }
        } else {
            try {
                Method method = tapjoyClass.getMethod("belowConsentAge", Boolean.TYPE);
                boolean isChildDirected = VAMPPrivacySettings.isChildDirected();
                method.invoke(null, isChildDirected);
                log("belowConsentAge(" + isChildDirected + ")", null);
            } catch (Exception e) {
                VAMPLogger.error(log(e.getMessage(), null));
            }
        }
        // When already connected, content is requested only if none is available; when not
        // connected, connect runs and its success callback requests content.
        if (isTapjoyConnected()) {
            log("isConnected:true", null);
            if (!isContentAvailable()) {
                log("isContentAvailable:false", null);
                requestContent();
            }
        } else {
            this.connector.connect();
        }
        return true;
    }

    @Override
    final boolean isAdLoaded() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Loaded means connected, content available and content ready, checked in that order with
        // short-circuiting.
        if (isTapjoyConnected() && isContentAvailable()) {
            Object placement = this.connector.getPlacement();
            boolean contentReady;
            if (placement != null) {
                contentReady = (Boolean) Class.forName("com.tapjoy.TJPlacement").getMethod("isContentReady").invoke(placement);
            } else {
                VAMPLogger.debug(log("current placement is null.", null));
                contentReady = false;
            }
            if (contentReady) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches a new video listener proxy on every call, then shows content; getPlacement creates
     * the placement if none exists yet.
     */
    @Override
    final void show() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
        Class<?> videoListenerClass = Class.forName("com.tapjoy.TJPlacementVideoListener");
        Object placement = this.connector.getPlacement();
        placementClass.getMethod("setVideoListener", videoListenerClass).invoke(placement, createProxy(videoListenerClass, new TJPlacementVideoListenerHandler()));
        placementClass.getMethod("showContent").invoke(placement);
    }

    /**
     * Nothing is released; the connector and its cached placement stay in place.
     */
    @Override
    final void release() {
    }

    /**
     * Asks the placement for content; results come back through TJPlacementListenerHandler, and a
     * null placement is only logged.
     */
    private void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object placement = this.connector.getPlacement();
        if (placement != null) {
            Class.forName("com.tapjoy.TJPlacement").getMethod("requestContent").invoke(placement);
        } else {
            VAMPLogger.error(log("request error. placement is null.", null));
        }
    }
}
