package com.twitter.sdk.android.core;

import android.util.Log;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class DefaultLogger {

    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    public void log(int priority, String tag, String msg) {
        if (priority >= level) {
            Log.println(priority, tag, msg);
        }
    }
}
