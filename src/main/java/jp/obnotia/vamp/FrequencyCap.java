package jp.obnotia.vamp;

/**
 * A placement's frequency cap: at most impressionLimit impressions within timeLimit minutes from
 * the first counted impression (startTime, ms).
 */
class FrequencyCap {

    private int impressionLimit;
    private int timeLimit;
    private int impressions;
    private long startTime;

    int getImpressionLimit() {
        return impressionLimit;
    }

    void setImpressionLimit(int impressionLimit) {
        this.impressionLimit = impressionLimit;
    }

    int getTimeLimit() {
        return timeLimit;
    }

    void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    int getImpressions() {
        return impressions;
    }

    void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    boolean isActive() {
        return impressionLimit > 0 && timeLimit > 0;
    }

    /**
     * Seconds left of the window; 0 when it has run out or never started.
     */
    int getRemainingTime() {
        long end = startTime + timeLimit * 60 * 1000L;
        return (int) Math.max(0, (end - System.currentTimeMillis()) / 1000);
    }

    boolean isCapped() {
        return isActive() && impressions >= impressionLimit && getRemainingTime() > 0;
    }
}
