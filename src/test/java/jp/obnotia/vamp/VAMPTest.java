/*
 * Runs the VAMP rewarded-ad flow end to end under Robolectric, against a local AdServer on the
 * manifest's port. The tests cover loading and showing, input and network checks, server answers
 * and errors, frequency caps, consent, and the mediation timeout. The server answers each
 * placement with the networks listed for it in placements.json, and the Tapjoy entries reach the
 * Tapjoy stub. Results therefore depend on that file and on the stub. Frequency caps are kept in
 * preferences across VAMP instances, so start clears them and starts a fresh server before each
 * test.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import adserver.AdServer;
import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.TestApp;

@RunWith(RobolectricTestRunner.class)
public class VAMPTest {

    // the manifest's jp.obnotia.vamp.SERVER_URL
    private static final int PORT = 18480;

    private ActivityController<NativeActivity> app;
    private NativeActivity activity;
    /**
     * Set to null by serverErrorsFailTheLoad when it stops the server early, which is why stop
     * checks it.
     */
    private AdServer server;

    @Before
    public void start() throws Exception {
        app = TestApp.launch();
        activity = app.get();
        // Caps persist across VAMP instances through the preferences. Without this, a cap from one
        // test could refuse shows in another.
        VAMP.clearAllFrequencyCaps(activity);
        // A relative path, resolved against the working directory the tests run in.
        server = AdServer.start(PORT, Paths.get("stubs/adserver/placements.json"));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        // Ends the activity's lifecycle so the next test's launch starts fresh.
        app.pause().stop().destroy();
    }

    /**
     * The listener is attached before load so that no event is missed; the method waits for the
     * named event and returns the VAMP for further calls.
     */
    private VAMP load(String placementId, AdEvents events, String until) throws Exception {
        VAMP vamp = new VAMP(activity, placementId);
        vamp.setVAMPListener(events);
        vamp.load();
        events.until(until);
        return vamp;
    }

    /**
     * For tests that only need the reported events, not the VAMP.
     */
    private AdEvents load(String placementId, String until) throws Exception {
        AdEvents events = new AdEvents();
        load(placementId, events, until);
        return events;
    }

    @Test
    public void loadAndShowRewardedAd() throws Exception {
        AdEvents events = new AdEvents();
        VAMP vamp = load("rewarded", events, "loaded");
        assertTrue(vamp.show());
        events.until("closed");
        // At VAMP level, startLoading comes first and no impression event appears in the list.
        assertEquals(Arrays.asList("startLoading Tapjoy(1)", "loaded Tapjoy(128)", "completed Tapjoy(4)", "closed Tapjoy(8)"),
                events.events);

        // A shown ad is used up: the second show returns false and adds NOT_LOADED_AD as the fifth
        // event.
        assertFalse(vamp.show());
        assertEquals("failed VAMP(16, NOT_LOADED_AD)", events.events.get(4));
    }

    @Test
    public void loadChecksFailWithTheirErrors() throws Exception {
        // A blank placement id fails with INVALID_PARAMETER as the very first event, so nothing
        // starts loading.
        assertEquals("failed VAMP(16, INVALID_PARAMETER, locationId is not set.)", load(" ", "failed").events.get(0));

        // Without the INTERNET permission the load fails with SETTING_ERROR. The permission is
        // granted back so that the next case reaches the network check.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        assertTrue(load("rewarded", "failed").events.get(0).startsWith("failed VAMP(16, SETTING_ERROR"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the load fail with NEED_CONNECTION.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("failed VAMP(16, NEED_CONNECTION, Need network connection.)", load("rewarded", "failed").events.get(0));
    }

    @Test
    public void serverAnswersChooseTheAdNetworks() throws Exception {
        // An answer with no networks ends the load with NO_ADNETWORK, and no adapter starts.
        assertEquals(Arrays.asList("failed VAMP(16, NO_ADNETWORK)"), load("unknown", "failed").events);
        // When every listed network fails, VAMP adds its own NO_ADSTOCK failure after the
        // adapter's.
        assertEquals(Arrays.asList("startLoading Tapjoy(1)", "loadFailed Tapjoy(256, NO_ADSTOCK)",
                "failed VAMP(16, NO_ADSTOCK, Failed to all adnetwork.)"), load("no-stock", "failed").events);
        // the unknown network is not built; the first Tapjoy entry has no stock, the next one loads
        assertEquals(Arrays.asList("startLoading Tapjoy(1)", "loadFailed Tapjoy(256, NO_ADSTOCK)",
                "startLoading Tapjoy(1)", "loaded Tapjoy(128)"), load("mediated", "loaded").events);
    }

    @Test
    public void serverErrorsFailTheLoad() throws Exception {
        // Stopped and set to null so this test can bind its own server to the same port, and stop
        // skips it.
        server.stop();
        server = null;
        // These are one-element arrays because the handler lambda may capture only effectively
        // final locals, while the test changes the values between loads.
        int[] status = {503};
        String[] body = {"busy"};
        String[] query = {null};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // Answers every path with the current status and body, recording the raw query for the
        // checks below.
        fake.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        try {
            // A 503 answer fails the load with SERVER_ERROR naming the response code.
            assertEquals("failed VAMP(16, SERVER_ERROR, HTTP response code 503)", load("rewarded", "failed").events.get(0));
            // The screen width in dp, rounded: pixels divided by density, plus 0.5, then cast
            // down. For example, 1080 px at density 2.625 gives 411.43 + 0.5, which becomes 411.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density + 0.5f);
            // The checks pin both the values and the order of the leading parameters; the query
            // itself is the failure message.
            assertTrue(query[0], query[0].startsWith("placement=rewarded&test=0&consent=UNKNOWN&underage=0&width=" + width + "&height="));
            assertTrue(query[0], query[0].contains("&orientation=portrait&sdkver="));
            // A 200 answer whose JSON has no adnetworks key is refused as not a mediation answer.
            status[0] = 200;
            body[0] = "{\"ads\":[]}";
            assertTrue(load("rewarded", "failed").events.get(0).startsWith("failed VAMP(16, SERVER_ERROR, Received response is not mediation."));
        } finally {
            // Stopped in finally so that the port is freed even when an assertion fails.
            fake.stop(0);
        }
        // With nothing listening on the port any more, the request itself fails.
        assertEquals("failed VAMP(16, SERVER_ERROR, HTTP request failed.)", load("rewarded", "failed").events.get(0));
    }

    @Test
    public void frequencyCapRefusesShowsInItsWindow() throws Exception {
        AdEvents events = new AdEvents();
        VAMP vamp = new VAMP(activity, "rewarded");
        // At most 1 impression in 10 minutes. The cap is set before load and applies to this
        // VAMP's show.
        VAMP.setFrequencyCap("rewarded", 1, 10);
        assertEquals(0, VAMP.getFrequencyCappedStatus("rewarded").getRemainingTime()); // no impression yet
        vamp.setVAMPListener(events);
        vamp.load();
        events.until("loaded");
        assertTrue(vamp.show());
        events.until("closed");
        VAMPFrequencyCappedStatus status = VAMP.getFrequencyCappedStatus("rewarded");
        assertTrue(status.isCapped());
        assertEquals(1, status.getImpressions());
        assertEquals(1, status.getImpressionLimit());
        assertEquals(10, status.getTimeLimit());
        // The time limit is in minutes and the remaining time in seconds: 10 minutes is 600 s,
        // less the moments since the show.
        assertTrue(status.getRemainingTime() > 590 && status.getRemainingTime() <= 600);

        // a new VAMP of the placement keeps the cap, through the preferences
        AdEvents again = new AdEvents();
        VAMP next = load("rewarded", again, "loaded");
        assertTrue(VAMP.getFrequencyCappedStatus("rewarded").isCapped());
        // The capped show returns false, and its failure is the last event.
        assertFalse(next.show());
        assertEquals("failed VAMP(16, FREQUENCY_CAPPED, Frequency capped.)", again.events.get(again.events.size() - 1));

        VAMP.setFrequencyCap("rewarded", 5, 10); // refused while counting
        assertEquals(1, VAMP.getFrequencyCappedStatus("rewarded").getImpressionLimit());
        // Reset ends the current count, so the placement is no longer capped. Clear below removes
        // the setting itself, so the limit then reads 0.
        VAMP.resetFrequencyCap("rewarded");
        assertFalse(VAMP.getFrequencyCappedStatus("rewarded").isCapped());
        assertEquals(0, VAMP.getFrequencyCappedStatus("rewarded").getRemainingTime());
        VAMP.clearFrequencyCap(activity, "rewarded");
        assertEquals(0, VAMP.getFrequencyCappedStatus("rewarded").getImpressionLimit());
    }

    @Test
    public void frequencyCapRefusesBadSettings() {
        // The VAMP is created first so the placement exists. Each call below is refused in turn: a
        // limit of 0, a time of 0, 1441 minutes (over the 1440 of a day), and a blank id.
        new VAMP(activity, "capped");
        VAMP.setFrequencyCap("capped", 0, 10);
        VAMP.setFrequencyCap("capped", 1, 0);
        VAMP.setFrequencyCap("capped", 1, 1441);
        VAMP.setFrequencyCap(" ", 1, 10);
        assertEquals(0, VAMP.getFrequencyCappedStatus("capped").getImpressionLimit());
        assertEquals(0, VAMP.getFrequencyCappedStatus(" ").getImpressionLimit());
        // 1440 minutes is still accepted.
        VAMP.setFrequencyCap("capped", 2, 1440);
        assertEquals(2, VAMP.getFrequencyCappedStatus("capped").getImpressionLimit());
        VAMP.setFrequencyCap("late", 3, 30);
        new VAMP(activity, "late"); // a cap set before its first VAMP stays
        assertEquals(3, VAMP.getFrequencyCappedStatus("late").getImpressionLimit());
        assertEquals(30, VAMP.getFrequencyCappedStatus("late").getTimeLimit());
        // Removes every placement's cap, not only the one named.
        VAMP.clearAllFrequencyCaps(activity);
        assertEquals(0, VAMP.getFrequencyCappedStatus("capped").getImpressionLimit());
    }

    @Test
    public void consentIsRequiredWhenDeniedOrUnknownInTheEEA() {
        // The default locale is JVM-wide, so it is restored in finally.
        Locale original = Locale.getDefault();
        List<Boolean> answers = new ArrayList<>();
        // Expected answers, in order: true for Germany with UNKNOWN, false for the US with
        // UNKNOWN, true for the US with DENIED, and false for Germany with ACCEPTED. Consent is
        // required when it is denied, or when it is unknown inside the EEA.
        Object[][] cases = {{Locale.GERMANY, VAMPPrivacySettings.ConsentStatus.UNKNOWN}, {Locale.US, VAMPPrivacySettings.ConsentStatus.UNKNOWN},
                {Locale.US, VAMPPrivacySettings.ConsentStatus.DENIED}, {Locale.GERMANY, VAMPPrivacySettings.ConsentStatus.ACCEPTED}};
        try {
            for (Object[] c : cases) {
                Locale.setDefault((Locale) c[0]);
                VAMPPrivacySettings.setConsentStatus((VAMPPrivacySettings.ConsentStatus) c[1]);
                VAMPPrivacySettings.requestConsent(activity, answers::add);
                // The answer comes through the main thread, so it is drained before the next case
                // changes the locale.
                TestApp.idleMain();
            }
        } finally {
            Locale.setDefault(original);
            VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        }
        assertEquals(Arrays.asList(true, false, true, false), answers);
    }

    @Test
    public void mediationTimeoutIsClamped() {
        // Values are clamped to 5..60 seconds: 3 becomes 5 and 90 becomes 60.
        VAMP.setMediationTimeout(3);
        assertEquals(5, VAMPManager.mediationTimeoutSeconds);
        VAMP.setMediationTimeout(90);
        assertEquals(60, VAMPManager.mediationTimeoutSeconds);
        // Set back inside the range because the value is static and shared by later tests.
        VAMP.setMediationTimeout(15);
    }
}
