/*
 * Immutable holder for the Base64 ciphertext that getEncryptData builds from the input and the
 * server random.
 */
package com.lorvatix.mobile.sipkeyboard;

public class SipResult {

    private final String encryptInput;

    public SipResult(String encryptInput) {
        this.encryptInput = encryptInput;
    }

    /**
     * The ciphertext in Base64 (NO_WRAP).
     */
    public String getEncryptInput() {
        return encryptInput;
    }
}
