/*
 * Holds every setting with its default in one object. Getters and setters only store and return
 * values, and SipKeyboardManager decides what each one means. It becomes Parcelable by writing
 * itself as a single Serializable and reading that back, so every field type must stay
 * serializable.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvatix.mobile.sipedit.SipEditText;

import java.io.Serializable;

/**
 * The settings of a SipEditText and its keyboard; an empty text or icon keeps the keyboard's own.
 */
public class SipParams implements Parcelable, Serializable {

    /**
     * A null type, like any unmatched value, makes showKeyboard open the letters page.
     */
    private SIPKeyboardType sipKeyboardType = SIPKeyboardType.QWERT_KEYBOARD;
    private boolean encryptState = true;
    private int cipherType = SipEditText.CIPHER_TYPE_SM2;
    /**
     * Only OUTPUT_VALUE_HASH makes getEncryptData hash; any other value encrypts the raw input.
     */
    private int outputValueType = SipEditText.OUTPUT_VALUE_HASH;
    /**
     * By default, onKey stops accepting at 20 characters. getEncryptData refuses fewer than 6
     * characters and always refuses empty input.
     */
    private int passwordMaxLength = 20;
    private int passwordMinLength = 6;
    private boolean lastCharacterShown;
    private boolean withKeyAnimation;
    /**
     * Passed to setCanceledOnTouchOutside on each show; true lets an outside touch dismiss the
     * keyboard.
     */
    private boolean outSideDisappear = true;
    private boolean hasButtonClickSound;
    /**
     * When empty, every character key is accepted. Otherwise the one typed character must match
     * the whole pattern.
     */
    private String inputRegex = "";
    /**
     * NONE and null both leave the keys in their fixed places.
     */
    private DisorderType disorderType = DisorderType.NONE;
    /**
     * Its UTF-8 bytes follow the value in the encrypted plaintext.
     */
    private String serverRandom = "";
    /**
     * A drawable name that getIdentifier resolves when the keys are drawn.
     */
    private String spaceKeyIcon = "";
    /**
     * SipKeyboardManager's constructor sets these two to Done and Delete.
     */
    private String finishKeyText = "";
    private String backKeyText = "";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object as one Serializable and ignores flags. CREATOR casts
        // readSerializable back, so the two must stay paired.
        dest.writeSerializable(this);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<SipParams> CREATOR = new Creator<SipParams>() {
        @Override
        public SipParams createFromParcel(Parcel in) {
            return (SipParams) in.readSerializable();
        }

        @Override
        public SipParams[] newArray(int size) {
            return new SipParams[size];
        }
    };

    public SIPKeyboardType getSipKeyboardType() {
        return sipKeyboardType;
    }

    public void setSipKeyboardType(SIPKeyboardType sipKeyboardType) {
        this.sipKeyboardType = sipKeyboardType;
    }

    public boolean isEncryptState() {
        return encryptState;
    }

    public void setEncryptState(boolean encryptState) {
        this.encryptState = encryptState;
    }

    public int getCipherType() {
        return cipherType;
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public int getOutputValueType() {
        return outputValueType;
    }

    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public void setPasswordMaxLength(int passwordMaxLength) {
        this.passwordMaxLength = passwordMaxLength;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    public boolean isLastCharacterShown() {
        return lastCharacterShown;
    }

    public void setLastCharacterShown(boolean lastCharacterShown) {
        this.lastCharacterShown = lastCharacterShown;
    }

    public boolean isWithKeyAnimation() {
        return withKeyAnimation;
    }

    public void setKeyAnimation(boolean withKeyAnimation) {
        this.withKeyAnimation = withKeyAnimation;
    }

    public boolean isOutSideDisappear() {
        return outSideDisappear;
    }

    public void setOutSideDisappear(boolean outSideDisappear) {
        this.outSideDisappear = outSideDisappear;
    }

    public boolean isHasButtonClickSound() {
        return hasButtonClickSound;
    }

    public void setHasButtonClickSound(boolean hasButtonClickSound) {
        this.hasButtonClickSound = hasButtonClickSound;
    }

    public String getInputRegex() {
        return inputRegex;
    }

    public void setInputRegex(String inputRegex) {
        this.inputRegex = inputRegex;
    }

    public DisorderType getDisorderType() {
        return disorderType;
    }

    public void setDisorderType(DisorderType disorderType) {
        this.disorderType = disorderType;
    }

    public String getServerRandom() {
        return serverRandom;
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    public String getSpaceKeyIcon() {
        return spaceKeyIcon;
    }

    public void setSpaceKeyIcon(String spaceKeyIcon) {
        this.spaceKeyIcon = spaceKeyIcon;
    }

    public String getFinishKeyText() {
        return finishKeyText;
    }

    public void setFinishKeyText(String finishKeyText) {
        this.finishKeyText = finishKeyText;
    }

    public String getBackKeyText() {
        return backKeyText;
    }

    public void setBackKeyText(String backKeyText) {
        this.backKeyText = backKeyText;
    }
}
