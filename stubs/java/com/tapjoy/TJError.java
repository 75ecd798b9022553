package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
