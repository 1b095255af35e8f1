package com.lorvatix.mobile.util;

import com.lorvatix.mobile.sipkeyboard.SipParams;

public class SipParamsUtils {

    /**
     * The saved params, or new defaults when nothing was saved.
     */
    public static SipParams restore(SipParams saved) {
        return saved != null ? saved : new SipParams();
    }
}
