/*
 * Launches the app's launcher activity under Robolectric and takes it once through its Java-side
 * features: a tweet-upload broadcast, the web browser dialog, the Twitter composer, and a rewarded
 * ad load and show against a local ad server. It then runs the rest of the activity lifecycle. The
 * two helpers are called between steps so that each step's output is printed before the next step
 * starts. idle drains the main looper and then the game's GL thread. waitFor polls a one-element
 * flag that the ad listener sets.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import adserver.AdServer;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.ui.WebBrowserFgDialog;
import jp.elbeza.biblia.util.twitter.SMTwitter;
import jp.elbeza.niagho.R;
import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPListener;

/**
 * Starts the app under Robolectric as Android does, from its launcher entry, and runs its jobs once:
 * mvn -q test -Dtest=Start
 * What the game's side receives shows as lines starting with "game: ".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs every task queued on the main looper. It then posts a countdown to the activity's
     * GL-thread queue and blocks until the GL thread has run it. If the GL thread never runs the
     * task, this never returns.
     */
    private static void idle(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        ((NativeActivity) activity).runOnGLThread(done::countDown);
        done.await();
    }

    /**
     * Polls at most 500 rounds, each idling the main looper and sleeping 10 ms, so it gives up
     * after roughly 5 seconds plus idle time. On timeout it just returns, with done[0] still
     * false.
     */
    private static void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // normal permissions of the manifest, granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Resolves the activity that the manifest marks as the launcher entry, so no class is
        // named here. getLaunchIntentForPackage gives null if no activity has that entry, and the
        // next line would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, the sequence of a real
        // launch.
        ActivityController<? extends Activity> app = Robolectric.buildActivity(start, launch).setup();
        Activity activity = app.get();
        System.out.println("started " + activity.getLocalClassName());

        // a tweet's upload result, as Twitter's composer broadcasts it
        activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", 1L));
        // Lets the broadcast's receivers run on the main looper, then flushes whatever they queued
        // for the GL thread.
        idle(activity);

        // the web browser dialog with the player's info on a small page
        WebBrowserFgDialog browser = WebBrowserFgDialog.newInstance("name=Niagho player");
        browser.show(activity.getFragmentManager(), "web");
        // show() only schedules the fragment transaction; without running it now, getDialog() on
        // the next line would still be null.
        activity.getFragmentManager().executePendingTransactions();
        WebView page = browser.getDialog().findViewById(R.id.i_webbrowser);
        // Fires the WebView client's page-load callbacks as if a page had finished loading, since
        // Robolectric's WebView loads nothing itself.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        browser.loadHtml("<html><body><a href=\"mld://stage/1\">Stage 1</a></body></html>");
        idle(activity);
        // Prints the last script handed to evaluateJavascript on this WebView, or null if none
        // was.
        System.out.println("page script: " + shadowOf(page).getLastEvaluatedJavascript());
        // Hands the link's URI to the dialog as a pressed button would.
        browser.onButtonPressed(Uri.parse("mld://stage/1"));
        browser.dismiss();
        idle(activity);

        // Twitter: initialise and tweet one line
        SMTwitter.Init(activity, "consumer-key", "consumer-secret");
        SMTwitter.Tweet(activity, "Playing Niagho!");
        // Takes the next started intent off the shadow's queue; it is null if Tweet started no
        // activity, and this line would then throw.
        System.out.println("tweet composer: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // a rewarded ad from the ad server stand-in (the manifest's jp.obnotia.vamp.SERVER_URL)
        AdServer server = AdServer.start(18480, Paths.get("stubs/adserver/placements.json"));
        VAMP vamp = new VAMP(activity, "rewarded");
        // A one-element array, so the anonymous listener can write it. The listener's callbacks
        // arrive on the main thread, which waitFor drives by idling the looper.
        boolean[] done = {false};
        vamp.setVAMPListener(new VAMPListener() {
            public void onStartLoading(String placementId, AdResult result) {
                System.out.println("ad: onStartLoading " + placementId + " " + result);
            }

            public void onLoaded(String placementId, AdResult result, boolean succeed) {
                System.out.println("ad: onLoaded " + placementId + " " + result + " " + succeed);
                // Marks done only on success; an unsuccessful load keeps waitFor polling until
                // another callback sets the flag or its rounds run out.
                done[0] = succeed;
            }

            public void onFailed(String placementId, AdResult result) {
                System.out.println("ad: onFailed " + placementId + " " + result);
                done[0] = true;
            }

            public void onCompleted(String placementId, AdResult result) {
                System.out.println("ad: onCompleted " + placementId + " " + result);
            }

            public void onExpired(String placementId, AdResult result) {
                System.out.println("ad: onExpired " + placementId + " " + result);
            }

            public void onClosed(String placementId, AdResult result) {
                System.out.println("ad: onClosed " + placementId + " " + result);
                done[0] = true;
            }
        });
        vamp.load();
        waitFor(done);
        // Cleared so the second wait lasts until the show ends in onClosed or onFailed.
        done[0] = false;
        // Prints what show returns; the show's events come later through the listener.
        System.out.println("ad: show " + vamp.show());
        waitFor(done);
        server.stop();

        // Finishing the lifecycle makes onDestroy shut down the ad bridge and clear the activity
        // held by DeviceService.
        app.pause().stop().destroy();
        System.out.println("stopped");
    }
}
