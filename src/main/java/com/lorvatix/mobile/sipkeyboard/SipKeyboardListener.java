/*
 * Callbacks from SipKeyboardManager for each accepted character, deletion, show, dismiss and key
 * press.
 */
package com.lorvatix.mobile.sipkeyboard;

public interface SipKeyboardListener {

    void onInsertCharacters(String chars);

    void onLastCharacterDeleted();

    void onKeyboardShown();

    void onKeyboardDismiss();

    void afterClickDown();
}
