package com.lorvatix.mobile.sipkeyboard;

/**
 * Which keys are shuffled each time the keyboard shows: none, the digit keys only, or every
 * character key.
 */
public enum DisorderType {
    NONE, DIGITS, ALL
}
