/*
 * Checks the load timeout of the RewardedAd base class. It uses an adapter whose load never
 * answers and moves Robolectric's paused main looper forward by exact milliseconds.
 */
package jp.obnotia.vamp.mediation.adnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import jp.obnotia.vamp.AdEvents;
import jp.obnotia.vamp.AdResult;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    /** An adapter whose network never answers a load. */
    static class SilentAd extends RewardedAd {
        public String getAdNetworkName() { return "Silent"; }
        public String getAdNetworkVersion() { return "0"; }
        boolean isSDKAvailable() { return true; }
        boolean isSupportedOSVersion() { return true; }
        void initialize(String appId, JSONObject params) { }
        /**
         * Returns true but never reports a result, so only the timeout can end the load.
         */
        boolean load() { return true; }
        boolean isAdLoaded() { return false; }
        void show() { }
        void release() { }
    }

    @Test
    public void noAnswerWithinTheTimeoutIsAMediationTimeout() {
        AdEvents events = new AdEvents();
        SilentAd ad = new SilentAd();
        // Set directly, since the test sits in the adapter's package.
        ad.listener = events;
        ad.timeout = 15000;
        assertTrue(ad.canLoad());
        // At 14999 of the 15000 ms nothing has been reported; one more millisecond fires the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
        assertTrue(events.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(ad.isAvailable());

        // A result arriving after the timeout is dropped, so the list holds only the timeout
        // failure.
        ad.notifyResult(new AdResult(128, "Silent")); // too late
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loadFailed Silent(256, MEDIATION_TIMEOUT)"), events.events);
    }
}
