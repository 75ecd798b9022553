package com.twitter.sdk.android.core;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class Twitter {

    public static void initialize(TwitterConfig config) {
        TwitterCore.instance = new TwitterCore(config);
    }
}
