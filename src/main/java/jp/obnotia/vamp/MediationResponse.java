package jp.obnotia.vamp;

import java.util.ArrayList;

/**
 * The ad server's answer: parsed ad networks, or null when it was not a mediation answer.
 */
class MediationResponse {

    private final ArrayList<AdNetworkInfo> adNetworks;

    MediationResponse(ArrayList<AdNetworkInfo> adNetworks) {
        this.adNetworks = adNetworks;
    }

    boolean isNotMediation() {
        return adNetworks == null;
    }

    boolean isNoAd() {
        return adNetworks != null && adNetworks.isEmpty();
    }

    ArrayList<AdNetworkInfo> getAdNetworks() {
        return adNetworks;
    }
}
