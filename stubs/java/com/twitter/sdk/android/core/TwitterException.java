package com.twitter.sdk.android.core;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
