/*
 * A fixed snapshot of a placement's frequency cap, built inside the package and read through
 * getters. Nothing updates it, so remainingTime counts from the moment it was made. toString joins
 * the values with their units: 3 of 3 impressions in a 60-minute window with 90 seconds left, and
 * capped true, prints as capped:true impressions:3/3 timeLimit:60min remaining:90s.
 */
package jp.obnotia.vamp;

/**
 * A placement's frequency cap as it stands: remainingTime in seconds, timeLimit in minutes.
 */
public class VAMPFrequencyCappedStatus {

    private final boolean isCapped;
    private final int impressions;
    private final int impressionLimit;
    private final int timeLimit;
    private final int remainingTime;

    VAMPFrequencyCappedStatus(boolean isCapped, int impressions, int impressionLimit, int timeLimit, int remainingTime) {
        this.isCapped = isCapped;
        this.impressions = impressions;
        this.impressionLimit = impressionLimit;
        this.timeLimit = timeLimit;
        this.remainingTime = remainingTime;
    }

    public boolean isCapped() {
        return isCapped;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    @Override
    public String toString() {
        return "capped:" + isCapped + " impressions:" + impressions + "/" + impressionLimit
                + " timeLimit:" + timeLimit + "min remaining:" + remainingTime + "s";
    }
}
