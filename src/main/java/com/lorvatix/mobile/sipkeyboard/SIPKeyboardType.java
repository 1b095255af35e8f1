/*
 * Names the page showKeyboard opens; QWERT_KEYBOARD, like any unmatched value, gives letters.
 */
package com.lorvatix.mobile.sipkeyboard;

public enum SIPKeyboardType {
    QWERT_KEYBOARD, NUMBER_KEYBOARD, SYMBOL_KEYBOARD
}
