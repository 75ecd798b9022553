package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(intent);
        }
    }
}
