package jp.obnotia.vamp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.mediation.adnw.RewardedAd;

/** Records ad events, from VAMP or from one RewardedAd, and runs the main looper until one comes. */
public class AdEvents implements VAMPListener, RewardedAd.Listener {

    public final List<String> events = new ArrayList<>();

    private void add(String name, AdResult result) {
        events.add(name + " " + result);
    }

    public void until(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                if (event.startsWith(prefix)) return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    public void onStartLoading(String placementId, AdResult result) { add("startLoading", result); }
    public void onLoaded(String placementId, AdResult result, boolean succeed) { add(succeed ? "loaded" : "loadFailed", result); }
    public void onFailed(String placementId, AdResult result) { add("failed", result); }
    public void onCompleted(String placementId, AdResult result) { add("completed", result); }
    public void onExpired(String placementId, AdResult result) { add("expired", result); }
    public void onClosed(String placementId, AdResult result) { add("closed", result); }

    public void onShown(AdResult result) { add("shown", result); }
    public void onClosed(AdResult result) { add("closed", result); }
    public void onAdClicked(AdResult result) { add("clicked", result); }
    public void onImpression(AdResult result) { add("impression", result); }
    public void onLoadStart(AdResult result) { add("loadStart", result); }
    public void onLoadSucceed(AdResult result) { add("loaded", result); }
    public void onLoadFailed(AdResult result) { add("loadFailed", result); }
    public void onCompleted(AdResult result) { add("completed", result); }
}
