package com.twitter.sdk.android.core;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class TwitterCore {

    static TwitterCore instance;

    private final TwitterConfig config;
    /**
     * Sessions are kept in memory only; Twitter Kit persists them in shared preferences.
     */
    private final SessionManager sessionManager = new SessionManager();

    TwitterCore(TwitterConfig config) {
        this.config = config;
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return config.authConfig;
    }

    public DefaultLogger getLogger() {
        return config.logger;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
