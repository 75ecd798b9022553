package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/*
 * Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls.
 * authorize() starts the sign-in activity for a result, which the hosting activity hands back to
 * onActivityResult(); a RESULT_OK carrying a session's extras makes that session the active one.
 */
public class TwitterAuthClient {

    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_SECRET = "ts";
    public static final String EXTRA_USER_NAME = "screen_name";
    public static final String EXTRA_USER_ID = "user_id";
    public static final int REQUEST_CODE = 0x7a11;

    private Callback<TwitterSession> callback;

    /**
     * Twitter Kit throws IllegalArgumentException for a null activity or callback. It also starts
     * nothing for a finishing activity or while a sign-in is in progress. This stub checks none of
     * these and always starts the activity.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Intent intent = new Intent(ACTION_AUTHORIZE)
                .putExtra(EXTRA_CONSUMER_KEY, TwitterCore.getInstance().getAuthConfig().consumerKey);
        this.callback = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)),
                    data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_USER_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            pending.success(new Result<>(session));
        } else {
            TwitterCore.getInstance().getLogger().log(Log.WARN, "Twitter", "Authorization failed: " + resultCode);
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
