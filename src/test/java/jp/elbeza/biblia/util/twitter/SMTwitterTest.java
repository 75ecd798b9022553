package jp.elbeza.biblia.util.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.TestApp;

@RunWith(RobolectricTestRunner.class)
public class SMTwitterTest {

    private ActivityController<NativeActivity> app;
    private NativeActivity activity;
    private final AtomicInteger callbacks = new AtomicInteger();

    @Before
    public void launch() {
        app = TestApp.launch();
        activity = app.get();
        SMTwitter.Init(activity, "consumer-key", "consumer-secret");
        SMTwitter.Logout();
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /** Login, then the sign-in activity's result as Android hands it to NativeActivity. */
    private void signIn(int resultCode, Intent result) {
        SMTwitter.Login(activity, callbacks::incrementAndGet);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("consumer-key", request.intent.getStringExtra(TwitterAuthClient.EXTRA_CONSUMER_KEY));
        assertEquals(0, callbacks.get());
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        assertEquals(1, callbacks.get());
    }

    @Test
    public void signInMakesTheSessionReadableUntilLogout() {
        signIn(Activity.RESULT_OK, new Intent()
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "tok")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "sec")
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "niagho")
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, 1234L));
        assertTrue(SMTwitter.IsLoggedIn());
        assertEquals("Token: 'tok'\nSecret: 'sec'\nUserName: 'niagho'\nUserId: '1234'", SMTwitter.DebugLoginStatus());

        SMTwitter.Login(activity, callbacks::incrementAndGet);
        assertEquals(2, callbacks.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SMTwitter.Logout();
        assertFalse(SMTwitter.IsLoggedIn());
        assertNull(SMTwitter.Token());
        assertNull(SMTwitter.Secret());
        assertNull(SMTwitter.UserName());
        assertEquals(0, SMTwitter.UserId());
    }

    @Test
    public void cancelledSignInStillRunsTheCallback() {
        signIn(Activity.RESULT_CANCELED, null);
        assertFalse(SMTwitter.IsLoggedIn());
    }

    @Test
    public void tweetStartsTheComposerWithTheText() {
        SMTwitter.Tweet(activity, "Playing Niagho!");
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, compose.getAction());
        assertEquals("Playing Niagho!", compose.getStringExtra(Intent.EXTRA_TEXT));
    }
}
