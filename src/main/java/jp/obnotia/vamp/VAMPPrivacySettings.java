package jp.obnotia.vamp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's privacy settings that ad requests and ad networks are told of.
 */
public class VAMPPrivacySettings {

    public enum ConsentStatus {UNKNOWN, ACCEPTED, DENIED}

    public enum UnderAgeOfConsent {UNKNOWN, TRUE, FALSE}

    public interface UserConsentListener {
        void onRequired(boolean required);
    }

    // EU and EEA countries, where consent is asked for
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO");

    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static boolean childDirected = false;
    private static UnderAgeOfConsent underAgeOfConsent = UnderAgeOfConsent.UNKNOWN;

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static boolean isChildDirected() {
        return childDirected;
    }

    public static void setChildDirected(boolean directed) {
        childDirected = directed;
    }

    public static UnderAgeOfConsent underAgeOfConsent() {
        return underAgeOfConsent;
    }

    public static void setUnderAgeOfConsent(UnderAgeOfConsent underAge) {
        underAgeOfConsent = underAge;
    }

    /**
     * Answers on the main thread whether consent is required: when it was denied, or while unknown
     * in the EEA (by the device's country).
     */
    public static void requestConsent(Activity activity, final UserConsentListener listener) {
        final boolean required = consentStatus == ConsentStatus.DENIED
                || (consentStatus == ConsentStatus.UNKNOWN && EEA.contains(Locale.getDefault().getCountry()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onRequired(required);
            }
        });
    }
}
