/*
 * Tells whether the running Android API level is at least KitKat (19) or Jelly Bean (16).
 */
package jp.elbeza.biblia.util;

import android.os.Build;

public class DeviceUtil {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
