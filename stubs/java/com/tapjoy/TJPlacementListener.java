package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
