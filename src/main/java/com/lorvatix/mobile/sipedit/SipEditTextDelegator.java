/*
 * Callbacks from a SipEditText to its owner about keyboard show and hide, key clicks and length
 * changes.
 */
package com.lorvatix.mobile.sipedit;

public interface SipEditTextDelegator {

    void beforeKeyboardShow(SipEditText editText, int keyboardHeight);

    void afterKeyboardHidden(SipEditText editText, int keyboardHeight);

    void afterClickDown(SipEditText editText);

    void onTextChangeListener(int lengthBefore, int lengthAfter);
}
