package com.lorvatix.mobile.sipedit;

/**
 * Implemented by the app to hear the secure keyboard and the field's text changes.
 */
public interface SipEditTextDelegator {

    void beforeKeyboardShow(SipEditText editText, int keyboardHeight);

    void afterKeyboardHidden(SipEditText editText, int keyboardHeight);

    void afterClickDown(SipEditText editText);

    void onTextChangeListener(int lengthBefore, int lengthAfter);
}
