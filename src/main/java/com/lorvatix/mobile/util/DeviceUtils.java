/*
 * Device queries: whether FLAG_SECURE can be requested on the keyboard window, and the display's
 * size and density.
 */
package com.lorvatix.mobile.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /**
     * Whether FLAG_SECURE is honoured on the keyboard's own window.
     */
    public static boolean isSecureSupported(Context context) {
        // Decided by API level alone: 17 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static int[] getPreviewRegion(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Same order as SipKeyboardManager's width, height and densityDpi parameters.
        return new int[]{metrics.widthPixels, metrics.heightPixels, metrics.densityDpi};
    }
}
