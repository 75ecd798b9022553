/*
 * Holds one ad event as a bit code, with the ad network's name and optional error details. Each is
 * method tests a single bit, so one code can answer several of them: 72 (8|64) is both closed and
 * impressed. toString prints the name and code, then any error and detail message, so a 256 from a
 * network N with no error prints as N(256).
 */
package jp.obnotia.vamp;

import jp.obnotia.vamp.util.ErrorDetail;

/**
 * One event of an ad. The code holds bits: 1 load start, 4 completed, 8 closed, 16 failed,
 * 32 expired, 64 impressed, 128 loaded, 256 load failed.
 */
public class AdResult {

    private final int code;
    private final String adnwName;
    private final VAMPError error;
    private final ErrorDetail errorDetail;

    public AdResult(int code, String adnwName) {
        this(code, adnwName, null, null);
    }

    public AdResult(int code, String adnwName, VAMPError error) {
        this(code, adnwName, error, null);
    }

    public AdResult(int code, String adnwName, VAMPError error, ErrorDetail errorDetail) {
        this.code = code;
        this.adnwName = adnwName;
        this.error = error;
        this.errorDetail = errorDetail;
    }

    /**
     * True when any bit of the argument is set in code.
     */
    private boolean has(int bit) {
        return (code & bit) != 0;
    }

    public boolean isLoadStart() {
        return has(1);
    }

    public boolean isCompleted() {
        return has(4);
    }

    public boolean isClosed() {
        return has(8);
    }

    public boolean isFailed() {
        return has(16);
    }

    public boolean isExpired() {
        return has(32);
    }

    public boolean isImpressed() {
        return has(64);
    }

    public boolean isLoaded() {
        return has(128);
    }

    public boolean isLoadFailed() {
        return has(256);
    }

    public VAMPError getError() {
        return error;
    }

    @Override
    public String toString() {
        return adnwName + "(" + code + (error != null ? ", " + error : "")
                + (errorDetail != null ? ", " + errorDetail.getMessage() : "") + ")";
    }
}
