package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public class TJPlacement {

    private final String name;
    public final TJPlacementListener listener;
    public TJPlacementVideoListener videoListener;
    private boolean contentAvailable;
    private String mediationName;
    private String adapterVersion;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** A named placement has content; an unnamed one has none. */
    public void requestContent() {
        contentAvailable = name != null && !name.isEmpty();
        listener.onRequestSuccess(this);
        if (contentAvailable) {
            listener.onContentReady(this);
        }
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentAvailable;
    }

    /** Plays the video through: start, complete, then dismiss; the content is used up. */
    public void showContent() {
        contentAvailable = false;
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
            videoListener.onVideoComplete(this);
        }
        listener.onContentDismiss(this);
    }
}
