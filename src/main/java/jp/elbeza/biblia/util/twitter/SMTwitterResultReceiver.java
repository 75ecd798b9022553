/*
 * Receives the tweet composer's upload result broadcasts and reports the outcome to native code on
 * the GL thread. It passes 4 on success and 1 on failure, and reports nothing when no app activity
 * is available.
 */
package jp.elbeza.biblia.util.twitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.elbeza.biblia.DeviceService;
import jp.elbeza.biblia.NativeActivity;

public class SMTwitterResultReceiver extends BroadcastReceiver {
   	@Override
	public void onReceive(Context context, Intent intent) {
   		final NativeActivity app = DeviceService.sharedInstance().getAppActivity();
   		// A broadcast that arrives while there is no activity is dropped, and no share completion
   		// is reported for it.
   		if (app == null) return;

		if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Long tweetId = extras.getLong("EXTRA_TWEET_ID");
			app.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					DeviceService.nativeCompletedShare(4);
				}
			});
		}
		else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Intent retryIntent = extras.getParcelable("EXTRA_RETRY_INTENT");
			app.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					DeviceService.nativeCompletedShare(1);
				}
			});
		}
	}
}
