package com.lorvatix.mobile.sipkeyboard;

/**
 * Which keys are shuffled each time the keyboard shows.
 */
public enum DisorderType {
    /**
     * DIGITS moves only digit keys. ALL moves every printable ASCII key except space.
     */
    NONE, DIGITS, ALL
}
