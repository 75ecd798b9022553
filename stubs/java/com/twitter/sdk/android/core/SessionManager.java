package com.twitter.sdk.android.core;

/* Stand-in for Twitter Kit (a sign-in service, not served here): only what SMTwitter calls. */
public class SessionManager {

    private TwitterSession activeSession;

    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
