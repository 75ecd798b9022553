package jp.obnotia.vamp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;

import jp.obnotia.vamp.util.AdvertisingIdLoader;
import jp.obnotia.vamp.util.HttpRequest;

/**
 * One ad network of the ad server's answer, and the request that asks for them.
 */
public class AdNetworkInfo {

    /** The manifest's application meta-data that names the ad server. */
    static final String SERVER_URL = "jp.obnotia.vamp.SERVER_URL";

    private final String name;
    private final String appId;
    private final String key;
    private final int weight;
    private final JSONObject params;

    AdNetworkInfo(JSONObject json) {
        name = json.optString("name");
        appId = json.optString("appid");
        key = json.optString("key");
        weight = json.optInt("weight");
        JSONObject p = json.optJSONObject("params");
        params = p != null ? p : new JSONObject();
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public int getWeight() {
        return weight;
    }

    public JSONObject getParams() {
        return params;
    }

    static Timer ensureTimer(Timer timer) {
        return timer != null ? timer : new Timer("VAMP-Expiration", true);
    }

    /**
     * An advertising id was read and the user has not limited ad tracking.
     */
    static boolean isAdIdAvailable(String placementId, Activity activity) {
        AdvertisingIdClient.Info info = AdvertisingIdLoader.getLastInfo();
        return info != null && info.getId() != null && !info.isLimitAdTrackingEnabled();
    }

    /**
     * The ad server's URL from the manifest with the request's values as query parameters; a null one
     * is left out.
     */
    static String buildRequestUrl(Activity activity, String placementId, String adId, String userId, boolean testMode,
                                  VAMPPrivacySettings.ConsentStatus consentStatus, boolean isUnderAge,
                                  int width, int height, String orientation) throws PackageManager.NameNotFoundException {
        String server = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
        Uri.Builder builder = Uri.parse(server).buildUpon();
        String[][] query = {
                {"placement", placementId}, {"adid", adId}, {"uid", userId}, {"test", testMode ? "1" : "0"},
                {"consent", consentStatus == null ? null : consentStatus.name()}, {"underage", isUnderAge ? "1" : "0"},
                {"width", String.valueOf(width)}, {"height", String.valueOf(height)}, {"orientation", orientation},
                {"sdkver", VAMP.SDKVersion()}};
        for (String[] pair : query) {
            if (pair[1] != null) {
                builder.appendQueryParameter(pair[0], pair[1]);
            }
        }
        return builder.build().toString();
    }

    /**
     * The ad networks of a mediation answer in the server's order, or null when the answer is not one.
     */
    static ArrayList<AdNetworkInfo> parseResponse(String body) {
        try {
            JSONArray list = new JSONObject(body).getJSONArray("adnetworks");
            ArrayList<AdNetworkInfo> infos = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); i++) {
                infos.add(new AdNetworkInfo(list.getJSONObject(i)));
            }
            return infos;
        } catch (JSONException e) {
            return null;
        }
    }

    static String makeKey(String adName, String key) {
        return adName + ":" + key;
    }

    static void request(HttpRequest httpRequest, String[] params) {
        httpRequest.execute(params);
    }
}
