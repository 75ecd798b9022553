import static org.robolectric.Shadows.shadowOf;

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

import java.util.concurrent.CountDownLatch;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.ui.WebBrowserFgDialog;
import jp.elbeza.biblia.util.twitter.SMTwitter;
import jp.elbeza.niagho.R;

/**
 * Starts the app under Robolectric as Android does, from its launcher entry, and runs its jobs once:
 * mvn -q test -Dtest=Start
 * What the game's side receives shows as lines starting with "game: ".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void idle(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        ((NativeActivity) activity).runOnGLThread(done::countDown);
        done.await();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(start, launch).setup();
        Activity activity = app.get();
        System.out.println("started " + activity.getLocalClassName());

        // a tweet's upload result, as Twitter's composer broadcasts it
        activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", 1L));
        idle(activity);

        // the web browser dialog with the player's info on a small page
        WebBrowserFgDialog browser = WebBrowserFgDialog.newInstance("name=Niagho player");
        browser.show(activity.getFragmentManager(), "web");
        activity.getFragmentManager().executePendingTransactions();
        WebView page = browser.getDialog().findViewById(R.id.i_webbrowser);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        browser.loadHtml("<html><body><a href=\"mld://stage/1\">Stage 1</a></body></html>");
        idle(activity);
        System.out.println("page script: " + shadowOf(page).getLastEvaluatedJavascript());
        browser.onButtonPressed(Uri.parse("mld://stage/1"));
        browser.dismiss();
        idle(activity);

        // Twitter: initialise and tweet one line
        SMTwitter.Init(activity, "consumer-key", "consumer-secret");
        SMTwitter.Tweet(activity, "Playing Niagho!");
        System.out.println("tweet composer: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        app.pause().stop().destroy();
        System.out.println("stopped");
    }
}
