package com.tapjoy;

/* Stand-in for the Tapjoy SDK (an ad network, not served here): only what TapjoyMediation reflects on. */
public class TapjoyConnectFlag {
    public static final String ENABLE_LOGGING = "TJC_OPTION_ENABLE_LOGGING";
}
