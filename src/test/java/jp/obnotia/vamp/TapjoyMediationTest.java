/*
 * Checks the Tapjoy adapter under Robolectric against the Tapjoy stub. Each test builds an adapter
 * from a JSON ad-network entry and drives it through canLoad and show. It then reads what the
 * adapter passed into Tapjoy's static fields, or what it reported into the AdEvents list. Those
 * static fields and the VAMP privacy settings outlive a single test. For that reason, start clears
 * the connection and consent fields, and stop puts debug mode and privacy back to their defaults.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.TestApp;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;
import jp.obnotia.vamp.mediation.adnw.TapjoyMediation;

@RunWith(RobolectricTestRunner.class)
public class TapjoyMediationTest {

    /**
     * The activity launched for each test; adapters are built with its activity, and stop ends its
     * lifecycle.
     */
    private ActivityController<NativeActivity> app;
    /**
     * This listener is given to every adapter built here and holds their reported events in order.
     * JUnit makes a new test instance for each test method, so each test gets an empty list.
     */
    private final AdEvents events = new AdEvents();

    @Before
    public void start() {
        app = TestApp.launch();
        // Tapjoy's fields are static, so this makes each test begin unconnected and with no
        // consent recorded, whatever the previous test left.
        Tapjoy.connected = false;
        Tapjoy.limitedConnected = false;
        Tapjoy.userConsent = null;
    }

    @After
    public void stop() {
        // These settings are static too; a test that changes them would otherwise leak them into
        // the next one.
        VAMP.setDebugMode(false);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN);
        VAMPPrivacySettings.setChildDirected(false);
        app.pause().stop().destroy();
    }

    /** An entry of the ad server's answer, built as VAMPManager builds it. */
    private RewardedAd build(String name, String sdkKey, String params) throws Exception {
        // For example, build("Tapjoy", "key", "{\"placement\":\"Video\"}") gives
        // {"name":"Tapjoy","appid":"key","params":{"placement":"Video"}}. The params text is
        // spliced in raw, so it must itself be JSON object text.
        AdNetworkInfo info = new AdNetworkInfo(new JSONObject(
                "{\"name\":\"" + name + "\",\"appid\":\"" + sdkKey + "\",\"params\":" + params + "}"));
        // The timeout is in milliseconds; RewardedAdTest shows a 15000 timeout firing after 15000
        // ms.
        return new RewardedAd.Builder(app.get(), info).setListener(events).setTimeout(15000).build();
    }

    @Test
    public void buildPicksTheAdapterByTheEntrysName() throws Exception {
        RewardedAd ad = build("Tapjoy", "key", "{\"placement\":\"Video\"}");
        assertTrue(ad instanceof TapjoyMediation);
        assertEquals("Tapjoy", ad.getName());
        // The same network with limitedConnect true in its params reports as Tapjoy_c.
        assertEquals("Tapjoy_c", build("Tapjoy", "key", "{\"placement\":\"Video\",\"limitedConnect\":true}").getName());
        // A name that matches no adapter fails the build rather than giving a default adapter.
        assertThrows(RewardedAd.BuildErrorException.class, () -> build("Other", "key", "{}"));
    }

    @Test
    public void connectPassesDebugModeAndPrivacy() throws Exception {
        VAMP.setDebugMode(true);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.ACCEPTED);
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.FALSE);
        VAMPPrivacySettings.setChildDirected(true);
        // The settings must be in place before canLoad, since that is where the adapter hands them
        // to Tapjoy.
        build("Tapjoy", "key", "{\"placement\":\"Video\"}").canLoad();
        assertEquals("true", Tapjoy.connectFlags.get(TapjoyConnectFlag.ENABLE_LOGGING));
        // ACCEPTED arrives as "1"; DENIED below arrives as "0", and UNKNOWN further down leaves it
        // null.
        assertEquals("1", Tapjoy.userConsent);
        // Below, underage is UNKNOWN while child-directed is still true from above, and the value
        // comes out true.
        assertEquals(false, Tapjoy.belowConsentAge);
        assertSame(app.get(), Tapjoy.activity);

        VAMP.setDebugMode(false);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.DENIED);
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN);
        // Cleared so the next canLoad connects again and records fresh flags.
        Tapjoy.connected = false;
        build("Tapjoy", "key", "{\"placement\":\"Video\"}").canLoad();
        assertEquals("false", Tapjoy.connectFlags.get(TapjoyConnectFlag.ENABLE_LOGGING));
        assertEquals("0", Tapjoy.userConsent);
        assertEquals(true, Tapjoy.belowConsentAge);

        VAMP.setDebugMode(true);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        Tapjoy.userConsent = null;
        // With limitedConnect the adapter takes the limited connect path. Debug mode is seen there
        // through setDebugEnabled, since limitedConnect takes no flags.
        build("Tapjoy", "key", "{\"placement\":\"Video\",\"limitedConnect\":true}").canLoad();
        assertTrue(Tapjoy.limitedConnected);
        assertTrue(Tapjoy.debugEnabled);
        // Because userConsent was cleared just above, a leftover "0" cannot make this check pass.
        assertNull(Tapjoy.userConsent);
    }

    @Test
    public void loadResults() throws Exception {
        RewardedAd ad = build("Tapjoy", "key", "{\"placement\":\"Video\"}");
        ad.canLoad();
        // The stub fills any placement with a name, so this load succeeds.
        events.until("loaded");
        assertTrue(ad.isReady());

        // Without a placement in params, the stub's placement has no name. It therefore gets no
        // content, which the adapter reports as NO_ADSTOCK.
        build("Tapjoy", "key", "{}").canLoad();
        events.until("loadFailed");
        // Reset so the next adapter must connect. Its empty SDK key makes the stub's connect fail,
        // which is reported as ADNETWORK_ERROR.
        Tapjoy.connected = false;
        build("Tapjoy", "", "{\"placement\":\"Video\"}").canLoad();
        events.until("loadFailed Tapjoy(256, ADNETWORK_ERROR");
        assertEquals(Arrays.asList("loaded Tapjoy(128)", "loadFailed Tapjoy(256, NO_ADSTOCK)",
                "loadFailed Tapjoy(256, ADNETWORK_ERROR)"), events.events);
    }

    @Test
    public void showReportsEachStepOnce() throws Exception {
        RewardedAd ad = build("Tapjoy", "key", "{\"placement\":\"Video\"}");
        ad.canLoad();
        events.until("loaded");
        // The stub plays the whole show at once: content shown, video start, video complete,
        // dismiss.
        ad.show(app.get());
        events.until("closed");

        // repeated callbacks of this showing, and one for another placement, are not reported
        TJPlacement placement = Tapjoy.placement;
        // Kept in a local because getPlacement below replaces Tapjoy.placement.
        placement.videoListener.onVideoStart(placement);
        placement.videoListener.onVideoComplete(placement);
        // A dismiss for a placement named Other, built with no listener, must not produce a second
        // closed event.
        placement.listener.onContentDismiss(Tapjoy.getPlacement("Other", null));
        // Lets pending main-thread work run, so a late report from the callbacks above would show
        // up in the list.
        TestApp.idleMain();
        // Four stub callbacks give three events, each reported once, after the load.
        assertEquals(Arrays.asList("loaded Tapjoy(128)", "impression Tapjoy(64)", "completed Tapjoy(4)", "closed Tapjoy(8)"),
                events.events);
    }
}
