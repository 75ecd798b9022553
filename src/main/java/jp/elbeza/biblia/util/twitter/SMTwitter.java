/*
 * Static wrapper over the Twitter Kit SDK, where Init sets up the framework that TwitterCore and
 * the auth client use. Login starts authorization only when no active session exists, and the
 * hosting activity must forward its results through OnActivityResult to the same lazily created
 * auth client. The session getters read the active session on each call and return null or zero
 * when logged out.
 */
package jp.elbeza.biblia.util.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

public class SMTwitter {

	private static String GetTagName()
	{
		return SMTwitter.class.getCanonicalName();
	}

    public static void Init(Context context, String consumerKey, String consumerSecret)
    {
		// フレームワークを初期化する
		Twitter.initialize(new TwitterConfig.Builder(context)
			.logger(new DefaultLogger(Log.INFO))
			.twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
			.debug(false)
			.build()
		);
    }

	public static void Tweet(final Activity activity, String text) {	
		TweetComposer.Builder builder = new TweetComposer.Builder(activity).text(text);
		builder.show();
	}

	/**
	 * The callback runs in every case, failed authorization included, so to learn the outcome it
	 * must check IsLoggedIn itself.
	 */
	public static void Login(final Activity activity, final Runnable callback) {
		if (IsLoggedIn()) {
			callback.run();
		}
		else {
			getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					callback.run();
				}

				@Override
				public void failure(TwitterException e) {
					Log.e(SMTwitter.GetTagName(), "Failure", e);
					callback.run();
				}
			});
		}
	}
	
	public static void Logout() {
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
	}

	/**
	 * Call this from the hosting activity's onActivityResult so that a pending authorize call can
	 * finish and reach its callback.
	 */
	public static void OnActivityResult(int requestCode, int responseCode, Intent intent)
	{
		getTwitterAuthClient().onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * Double-checked lazy creation keeps one shared client, so authorize and OnActivityResult use
	 * the same instance.
	 */
	private static TwitterAuthClient getTwitterAuthClient() {
		if (twitterAuthClient == null) {
			synchronized (SMTwitter.class) {
				if (twitterAuthClient == null) {
					twitterAuthClient = new TwitterAuthClient();
				}
			}
		}
		return twitterAuthClient; 
	}

	private static TwitterAuthClient twitterAuthClient;

	public static TwitterSession getSession() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession();
	}

	public static boolean IsLoggedIn() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
	}

	public static String Token() {
		if (!IsLoggedIn()) return null;
		return getSession().getAuthToken().token;
	}

	public static String Secret() {
		if (!IsLoggedIn()) return null;
		return getSession().getAuthToken().secret;
	}

	public static String UserName() {
		if (!IsLoggedIn()) return null;
		return getSession().getUserName();
	}

	/**
	 * Returns 0 rather than null when logged out, because a primitive long cannot be null.
	 */
	public static long UserId() {
		if (!IsLoggedIn()) return 0;
		return getSession().getUserId();
	}

	/**
	 * When logged out, this shows 'null' for the three strings and '0' for the id.
	 */
	public static String DebugLoginStatus()
	{
		return 	"Token: '" + Token() + "'\n" + 
				"Secret: '" +  Secret() + "'\n" + 
				"UserName: '" + UserName() + "'\n" + 
				"UserId: '" + UserId() + "'";
	}
}
