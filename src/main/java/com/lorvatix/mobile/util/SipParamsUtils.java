/*
 * Returns the saved settings, or fresh defaults when nothing was saved.
 */
package com.lorvatix.mobile.util;

import com.lorvatix.mobile.sipkeyboard.SipParams;

public class SipParamsUtils {

    public static SipParams restore(SipParams saved) {
        return saved != null ? saved : new SipParams();
    }
}
