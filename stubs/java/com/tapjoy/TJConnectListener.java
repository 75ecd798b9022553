package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
