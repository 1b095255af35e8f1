package com.lorvatix.mobile.sipkeyboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvatix.mobile.sipedit.SipEditText;

/**
 * The settings of a SipEditText and its keyboard; an empty text or icon means the keyboard's own
 * default.
 */
public class SipParams implements Parcelable {

    private SIPKeyboardType sipKeyboardType = SIPKeyboardType.QWERT_KEYBOARD;
    private boolean encryptState = true;
    private int cipherType = SipEditText.CIPHER_TYPE_SM2;
    private int outputValueType = SipEditText.OUTPUT_VALUE_HASH;
    private int passwordMaxLength = 20;
    private int passwordMinLength = 6;
    private boolean lastCharacterShown;
    private boolean withKeyAnimation;
    private boolean outSideDisappear = true;
    private boolean hasButtonClickSound;
    private String inputRegex = "";
    private DisorderType disorderType = DisorderType.NONE;
    private String serverRandom = "";
    private String spaceKeyIcon = "";
    private String finishKeyText = "";
    private String backKeyText = "";

    public SipParams() {
    }

    protected SipParams(Parcel in) {
        sipKeyboardType = SIPKeyboardType.valueOf(in.readString());
        encryptState = in.readInt() != 0;
        cipherType = in.readInt();
        outputValueType = in.readInt();
        passwordMaxLength = in.readInt();
        passwordMinLength = in.readInt();
        lastCharacterShown = in.readInt() != 0;
        withKeyAnimation = in.readInt() != 0;
        outSideDisappear = in.readInt() != 0;
        hasButtonClickSound = in.readInt() != 0;
        inputRegex = in.readString();
        disorderType = DisorderType.valueOf(in.readString());
        serverRandom = in.readString();
        spaceKeyIcon = in.readString();
        finishKeyText = in.readString();
        backKeyText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sipKeyboardType.name());
        dest.writeInt(encryptState ? 1 : 0);
        dest.writeInt(cipherType);
        dest.writeInt(outputValueType);
        dest.writeInt(passwordMaxLength);
        dest.writeInt(passwordMinLength);
        dest.writeInt(lastCharacterShown ? 1 : 0);
        dest.writeInt(withKeyAnimation ? 1 : 0);
        dest.writeInt(outSideDisappear ? 1 : 0);
        dest.writeInt(hasButtonClickSound ? 1 : 0);
        dest.writeString(inputRegex);
        dest.writeString(disorderType.name());
        dest.writeString(serverRandom);
        dest.writeString(spaceKeyIcon);
        dest.writeString(finishKeyText);
        dest.writeString(backKeyText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SipParams> CREATOR = new Creator<SipParams>() {
        @Override
        public SipParams createFromParcel(Parcel in) {
            return new SipParams(in);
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
