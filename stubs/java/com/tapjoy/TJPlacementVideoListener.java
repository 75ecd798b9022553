package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
