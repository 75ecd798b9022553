package com.twitter.sdk.android.core;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class TwitterAuthConfig {

    public final String consumerKey;
    public final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
