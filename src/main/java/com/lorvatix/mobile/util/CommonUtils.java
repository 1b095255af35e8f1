/*
 * Two static helpers: hiding the system soft keyboard for a view's window, and clamping an int.
 */
package com.lorvatix.mobile.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CommonUtils {

    public static void hideSystemKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max the result is min: clamp(4, 5, 3) gives 5.
        return Math.max(min, Math.min(value, max));
    }
}
