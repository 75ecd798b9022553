/*
 * Callbacks for a placement's owner. Each receives the placement id and the event as an AdResult,
 * and onLoaded also receives whether loading succeeded.
 */
package jp.obnotia.vamp;

/**
 * A placement's ad events, on the main thread.
 */
public interface VAMPListener {
    void onStartLoading(String placementId, AdResult result);

    void onLoaded(String placementId, AdResult result, boolean succeed);

    void onFailed(String placementId, AdResult result);

    void onCompleted(String placementId, AdResult result);

    void onExpired(String placementId, AdResult result);

    void onClosed(String placementId, AdResult result);
}
