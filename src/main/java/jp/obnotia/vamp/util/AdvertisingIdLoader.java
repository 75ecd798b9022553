package jp.obnotia.vamp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id with Google Play services' client, off the main thread.
 */
public class AdvertisingIdLoader {

    public interface Listener {
        void onLoaded(@Nullable AdvertisingIdClient.Info info);
    }

    private static volatile AdvertisingIdClient.Info lastInfo;

    public static boolean isAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The info last read, or null when none could be.
     */
    @Nullable
    public static AdvertisingIdClient.Info getLastInfo() {
        return lastInfo;
    }

    /**
     * Answers on the main thread with the info, or null when Play services can't give it.
     */
    public static void load(Activity activity, final Listener listener) {
        final Context context = activity.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    VAMPLogger.warn("Advertising id not available: " + e);
                }
                lastInfo = info;
                final AdvertisingIdClient.Info result = info;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onLoaded(result);
                    }
                });
            }
        }, "VAMP-AdvertisingId").start();
    }
}
