/*
 * Provides a text field whose input comes from a custom on-screen keyboard (SipKeyboardManager)
 * instead of the system keyboard. The view shows plaintext or bullets, while the keyboard object
 * holds the entered data and produces the encrypted results. Each configuration setter writes to a
 * SipParams object and to the keyboard. The SipParams object is saved and restored with the view
 * state, and syncKeyboardParams pushes the whole set to the keyboard again before each showing.
 * Touch, gaining focus and D-pad center open the keyboard; back, losing focus and detaching close
 * it. Keyboard callbacks update the displayed text, and a main-looper handler delays restoring the
 * cursor and re-masking.
 */
package com.lorvatix.mobile.sipedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lorvatix.mobile.util.log.Logger;
import com.lorvatix.mobile.util.log.LogConfig;
import com.lorvatix.mobile.util.DeviceUtils;
import com.lorvatix.mobile.util.SipParamsUtils;
import com.lorvatix.mobile.util.CommonUtils;
import com.lorvatix.mobile.util.WeakHandler;
import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipResult;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardManager;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardListener;
import com.lorvatix.mobile.sipkeyboard.SipParams;

/**
 * The view is also the keyboard's listener, so the manager calls back into onInsertCharacters,
 * onLastCharacterDeleted and the show/dismiss hooks below.
 */
public class SipEditText extends EditText implements SipKeyboardListener {

    /**
     * Cipher type values passed through setCipherType to params and keyboard; the deprecated
     * Algorithm_ names below alias these same numbers.
     */
    public static final int CIPHER_TYPE_SM2 = 0;

    public static final int CIPHER_TYPE_RSA = 1;

    /**
     * Output value types for setOutputValueType, forwarded unchanged to the keyboard.
     */
    public static final int OUTPUT_VALUE_HASH = 1;

    public static final int OUTPUT_VALUE_ORIGINAL = 2;

    public static final String VERSION = "5.4.6.1";

    @Deprecated
    public static final int Algorithm_SM2 = CIPHER_TYPE_SM2;

    @Deprecated
    public static final int Algorithm_RSA1024 = CIPHER_TYPE_RSA;

    /**
     * Optional callback receiver; every forwarding method checks it for null, so leaving it unset
     * just drops the notifications.
     */
    protected SipEditTextDelegator delegator;

    /**
     * Holds all configuration: each setter updates it alongside the keyboard, onSaveInstanceState
     * saves it, and syncKeyboardParams re-applies it before each showing.
     */
    protected SipParams params = new SipParams();

    protected Handler handler;

    protected SipKeyboardManager sipKeyboard;

    protected boolean secureSupported;

    protected Context context;

    /**
     * Set at the end of init; getText checks it because the overridden getText may run from the
     * superclass constructor, before params has been assigned.
     */
    private volatile boolean initialized = false;

    /**
     * Reused buffer returned by getText in masked mode; each call overwrites it, so an Editable
     * obtained earlier changes with later calls.
     */
    private SpannableStringBuilder maskedText = new SpannableStringBuilder();

    /**
     * Builds count copies of with, for example repeatString(3, "•") gives "•••"; a count of zero
     * or less yields an empty string.
     */
    private static String repeatString(int count, String with) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < count; i++) {
            buffer.append(with);
        }
        return buffer.toString();
    }

    /**
     * Pushes every stored option to the keyboard; string options are sent only when non-empty, so
     * an unset icon or key label leaves whatever the keyboard already had.
     */
    private void syncKeyboardParams() {
        sipKeyboard.setKeyboardType(getSipKeyboardType());
        sipKeyboard.setEncryptState(params.isEncryptState());
        sipKeyboard.setCipherType(params.getCipherType());
        sipKeyboard.setOutputValueType(params.getOutputValueType());
        sipKeyboard.setPasswordMaxLength(params.getPasswordMaxLength());
        sipKeyboard.setPasswordMinLength(params.getPasswordMinLength());
        sipKeyboard.setLastCharacterShown(params.isLastCharacterShown());
        sipKeyboard.setKeyAnimation(params.isWithKeyAnimation());
        sipKeyboard.setOutSideDisappear(params.isOutSideDisappear());
        sipKeyboard.setHasButtonClickSound(params.isHasButtonClickSound());
        sipKeyboard.setInputRegex(params.getInputRegex());
        sipKeyboard.setDisorderType(params.getDisorderType());
        if (!TextUtils.isEmpty(this.params.getServerRandom())) {
            sipKeyboard.setServerRandom(this.params.getServerRandom());
        }
        if (!TextUtils.isEmpty(this.params.getSpaceKeyIcon())) {
            this.sipKeyboard.setSpaceKeyIcon(this.params.getSpaceKeyIcon());
        }
        if (!TextUtils.isEmpty(this.params.getFinishKeyText())) {
            this.sipKeyboard.setFinishKeyText(this.params.getFinishKeyText());
        }
        if (!TextUtils.isEmpty(this.params.getBackKeyText())) {
            this.sipKeyboard.setBackKeyText(this.params.getBackKeyText());
        }
    }

    /**
     * Symbol keyboard and null both fall back to the QWERT keyboard, so this setter never stores
     * SYMBOL_KEYBOARD or null.
     */
    public void setSipKeyBoardType(SIPKeyboardType type) {
        if (type == null || type == SIPKeyboardType.SYMBOL_KEYBOARD) {
            type = SIPKeyboardType.QWERT_KEYBOARD;
        }
        this.params.setSipKeyboardType(type);
        this.sipKeyboard.setKeyboardType(type);
    }

    private void init(Context context) {
        Logger.init(LogConfig.fromContext(context));
        // FLAG_SECURE is added only when the context is an Activity; it marks that window's
        // content as secure, keeping it out of screenshots and non-secure displays.
        addSecureFlag(context);

        this.context = context;
        // Messages on this handler: what 1 makes the cursor visible again, what 2 re-masks the
        // text (see SipHandler).
        this.handler = new SipHandler(this, Looper.getMainLooper());

        secureSupported = DeviceUtils.isSecureSupported(context);
        // The first three entries of the preview region are handed to the keyboard manager
        // together with the secure-support flag.
        int[] previewRegion = DeviceUtils.getPreviewRegion(context);

        sipKeyboard = new SipKeyboardManager(context, this, previewRegion[0], previewRegion[1], previewRegion[2], secureSupported);
        // Turning off long-click removes the selection and paste menu; taps are handled by the
        // touch listener instead.
        setLongClickable(false);
        setClickable(false);
        setOnTouchListener(new TouchListener());
        setOnFocusChangeListener(new FocusChangeListener());
        // Set last, so getText starts masking only once params and the keyboard exist.
        initialized = true;
    }

    public SipEditText(Context context) {
        super(context);
        init(context);
    }

    public SipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SipEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs for each keyboard insert. Encrypt state with hidden characters turns every position
     * into a bullet. Encrypt state with the last character shown keeps the new character visible,
     * and a what-2 message masks it after 1000 ms. Plain mode appends the real character and moves
     * the cursor to the keyboard's input length.
     */
    private void appendInput(String character) {
        if (params.isEncryptState()) {
            if (!this.params.isLastCharacterShown()) {
                showLastCharacter("•");
            } else {
                showLastCharacter(character);
                handler.sendMessageDelayed(Message.obtain(handler, 2), 1000);
            }
        } else {
            setText(String.format("%s%s", getText().toString(), character));
            setSelectionSafe(sipKeyboard.getInputLength());
        }
    }

    /**
     * Does nothing while the keyboard is already showing. The cursor is hidden while the keyboard
     * appears and a what-1 message turns it back on after 500 ms. Parameters are synced right
     * before showKeyboard so the keyboard uses the current settings.
     */
    private void showKeyboard() {
        if (sipKeyboard.isKeyboardShowing()) {
            return;
        }
        requestFocus();
        setCursorVisible(true);
        CommonUtils.hideSystemKeyboard(context, this);
        setSelectionSafe(sipKeyboard.getInputLength());
        syncKeyboardParams();
        sipKeyboard.showKeyboard();
        setCursorVisible(false);
        handler.sendMessageDelayed(Message.obtain(handler, 1), 500);
    }

    private static void addSecureFlag(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Uses the keyboard's length, not the view text, and puts bullets in all but the last
     * position; e.g. length 4 with "a" gives "•••a". Does nothing when the keyboard holds no
     * input.
     */
    private void showLastCharacter(String character) {
        if (sipKeyboard.getInputLength() <= 0) {
            return;
        }
        int maskedCount = sipKeyboard.getInputLength() - 1;
        setText(String.format("%s%s", repeatString(maskedCount, "•"), character));
        setSelectionSafe(sipKeyboard.getInputLength());
    }

    /**
     * Runs from the delayed what-2 message to hide the last visible character.
     */
    private void maskAll() {
        setText(repeatString(sipKeyboard.getInputLength(), "•"));
        setSelectionSafe(sipKeyboard.getInputLength());
    }


    public static String getVersion() {
        return VERSION;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Params come back from the bundle, and the saved superclass state is unwrapped before
            // being passed up; clear() then empties both the view and the keyboard, so typed input
            // is never restored.
            params = SipParamsUtils.restore(bundle.getParcelable("KEY_SIP_PARAMS"));
            state = bundle.getParcelable("KEY_SUPER_INSTNACE_STATE");
        }
        super.onRestoreInstanceState(state);
        clear();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is wrapped in a bundle with the params, under the keys that
        // onRestoreInstanceState reads back.
        bundle.putParcelable("KEY_SUPER_INSTNACE_STATE", super.onSaveInstanceState());
        bundle.putParcelable("KEY_SIP_PARAMS", params);
        return bundle;
    }

    /**
     * Selection goes on super.getText() because getText may return the separate masked buffer; the
     * position is clamped to 0..text length, and an out-of-range failure is only logged.
     */
    private void setSelectionSafe(int position) {
        try {
            Selection.setSelection(super.getText(), CommonUtils.clamp(position, 0, getText().length()));
        } catch (IndexOutOfBoundsException e) {
            Logger.log(SipEditText.class, "setSelection %d failed: %s", position, e.getLocalizedMessage());
        }
    }

    public int getCipherType() {
        return this.params.getCipherType();
    }

    public String getInputRegex() {
        return this.params.getInputRegex();
    }

    public int getOutputValueType() {
        return this.params.getOutputValueType();
    }

    public String getServerRandom() {
        return this.params.getServerRandom();
    }

    public int getKeyboardHeight() {
        return sipKeyboard.getKeyboardHeight();
    }

    /**
     * Results come from the keyboard, which holds the entered data; the view's text is only a
     * display copy.
     */
    public SipResult getEncryptData() throws CodeException {
        return sipKeyboard.getEncryptData();
    }

    public boolean isEncryptState() {
        return this.params.isEncryptState();
    }

    /**
     * Input is cleared before the switch, so text typed under one mode is not carried into the
     * other.
     */
    public void setEncryptState(boolean state) {
        clear();
        this.params.setEncryptState(state);
        sipKeyboard.setEncryptState(state);
    }

    /**
     * Null is stored as an empty string; syncKeyboardParams skips empty values, so it will not
     * push that value again later.
     */
    public void setServerRandom(String serverRandom) {
        if (serverRandom == null) {
            serverRandom = "";
        }
        this.params.setServerRandom(serverRandom);
        this.sipKeyboard.setServerRandom(serverRandom);
    }

    /**
     * Empty body: a watcher passed here is never registered; text changes reach the delegator
     * through onTextChanged instead.
     */
    @Override
    @Deprecated
    public void addTextChangedListener(TextWatcher watcher) {
    }

    public boolean isKeyBoardShowing() {
        return sipKeyboard.isKeyboardShowing();
    }

    /**
     * Counts the displayed text; in masked mode getText returns a bullet string of the same
     * length, so the count matches.
     */
    public int getInputLength() {
        return getText().length();
    }

    /**
     * Resets both the view and the keyboard's stored input; setText fires onTextChanged first.
     */
    public void clear() {
        setText("");
        sipKeyboard.clear();
    }

    public void setCipherType(int type) {
        this.params.setCipherType(type);
        sipKeyboard.setCipherType(type);
    }

    public void setOutputValueType(int type) {
        this.params.setOutputValueType(type);
        sipKeyboard.setOutputValueType(type);
    }

    public void showSecurityKeyBoard() {
        showKeyboard();
    }

    /**
     * Returns false unless both fields are in encrypt state; because && short-circuits, the
     * keyboards are compared only in that case.
     */
    public boolean inputEqualsWith(SipEditText anotherSip) throws CodeException {
        return isEncryptState() && anotherSip.isEncryptState() &&
                this.sipKeyboard.inputEqualsWith(anotherSip.sipKeyboard);
    }

    public void setKeyAnimation(boolean animation) {
        this.params.setKeyAnimation(animation);
        this.sipKeyboard.setKeyAnimation(animation);
    }

    public boolean isWithKeyAnimation() {
        return this.params.isWithKeyAnimation();
    }

    public boolean isHasButtonClickSound() {
        return this.params.isHasButtonClickSound();
    }

    public void setHasButtonClickSound(boolean hasButtonClickSound) {
        this.params.setHasButtonClickSound(hasButtonClickSound);
        this.sipKeyboard.setHasButtonClickSound(hasButtonClickSound);
    }

    /**
     * Any existing input is cleared, because it was entered under the previous pattern.
     */
    public void setInputRegex(String regex) {
        if (getInputLength() > 0) {
            clear();
        }
        this.params.setInputRegex(regex);
        this.sipKeyboard.setInputRegex(regex);
    }

    /**
     * The no-argument form passes true, requesting the random variant.
     */
    public int[] getCipherAttributes() {
        return sipKeyboard.getCipherAttributes(true);
    }

    public int[] getCipherAttributes(boolean random) {
        return sipKeyboard.getCipherAttributes(random);
    }

    public void hideSecurityKeyBoard() {
        if (sipKeyboard.isKeyboardShowing()) {
            sipKeyboard.hideKeyboard();
        }
    }

    public void setLastCharacterShown(boolean enabled) {
        this.params.setLastCharacterShown(enabled);
        this.sipKeyboard.setLastCharacterShown(enabled);
    }

    public boolean isLastCharacterShown() {
        return this.params.isLastCharacterShown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the keyboard is up, so that press only closes it; otherwise
        // normal handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sipKeyboard.isKeyboardShowing()) {
                hideSecurityKeyBoard();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // D-pad center opens the keyboard before normal key-up handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            showSecurityKeyBoard();
        }
        return super.onKeyUp(keyCode, event);
    }

    public int getPasswordMinLength() {
        return this.params.getPasswordMinLength();
    }

    public int getPasswordMaxLength() {
        return this.params.getPasswordMaxLength();
    }

    public SipEditTextDelegator getSipDelegator() {
        return delegator;
    }

    public void setSipDelegator(SipEditTextDelegator delegator) {
        this.delegator = delegator;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        // Negative minimums are stored as 0.
        if (passwordMinLength < 0) {
            passwordMinLength = 0;
        }
        this.params.setPasswordMinLength(passwordMinLength);
        this.sipKeyboard.setPasswordMinLength(passwordMinLength);
    }

    public void setPasswordMaxLength(int passwordMaxLength) {
        // A negative maximum becomes 0. Input longer than the new limit is cleared, not truncated,
        // and the filter array is replaced, dropping any filters set earlier.
        if (passwordMaxLength < 0) {
            passwordMaxLength = 0;
        }
        if (getInputLength() > passwordMaxLength) {
            clear();
        }
        this.params.setPasswordMaxLength(passwordMaxLength);
        this.sipKeyboard.setPasswordMaxLength(passwordMaxLength);
        InputFilter filter = new InputFilter.LengthFilter(passwordMaxLength); // input length must not exceed the max length
        setFilters(new InputFilter[]{filter});
    }

    public DisorderType getDisorderType() {
        return this.params.getDisorderType();
    }

    public void setDisorderType(DisorderType disorderType) {
        this.params.setDisorderType(disorderType);
        sipKeyboard.setDisorderType(disorderType);
    }

    /**
     * Reports NUMBER_KEYBOARD only when that is stored; any other stored type is reported, and
     * synced to the keyboard, as QWERT_KEYBOARD.
     */
    public SIPKeyboardType getSipKeyboardType() {
        if (this.params.getSipKeyboardType() == SIPKeyboardType.NUMBER_KEYBOARD) {
            return SIPKeyboardType.NUMBER_KEYBOARD;
        }
        return SIPKeyboardType.QWERT_KEYBOARD;
    }

    public void setSpaceKeyIcon(String resName) {
        // Null or empty names are ignored, so this method cannot clear an icon once it is set.
        if (TextUtils.isEmpty(resName)) {
            return;
        }
        this.params.setSpaceKeyIcon(resName);
        this.sipKeyboard.setSpaceKeyIcon(resName);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Hides the system keyboard each time an input connection is created, while still
        // returning the normal connection.
        CommonUtils.hideSystemKeyboard(context, this);
        return super.onCreateInputConnection(outAttrs);
    }

    public boolean isOutSideDisappear() {
        return this.params.isOutSideDisappear();
    }

    public void setOutSideDisappear(boolean outSideDisappear) {
        this.params.setOutSideDisappear(outSideDisappear);
        this.sipKeyboard.setOutSideDisappear(outSideDisappear);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the keyboard when the view leaves its window, so the keyboard does not stay up
        // for a field that is no longer attached.
        hideSecurityKeyBoard();
    }

    @Override
    public void onInsertCharacters(String chars) {
        // Cancels any pending re-mask, so only the newest character's 1000 ms timer remains.
        handler.removeMessages(2);
        appendInput(chars);
    }

    @Override
    public void onLastCharacterDeleted() {
        handler.removeMessages(2);
        // Rebuilds the display from the keyboard's new length: bullets in encrypt state, otherwise
        // the current text cut to that length, e.g. "abc" with length 2 becomes "ab".
        if (sipKeyboard.getInputLength() >= 0) {
            setText(params.isEncryptState() ? repeatString(sipKeyboard.getInputLength(), "•") : getText().toString().substring(0, sipKeyboard.getInputLength()));
            setSelectionSafe(sipKeyboard.getInputLength());
        }
    }

    @Override
    public void onKeyboardShown() {
        // Forwards the keyboard being shown or dismissed to the delegator, along with the current
        // keyboard height.
        if (delegator != null) {
            delegator.beforeKeyboardShow(this, getKeyboardHeight());
        }
    }

    @Override
    public void onKeyboardDismiss() {
        if (delegator != null) {
            delegator.afterKeyboardHidden(this, getKeyboardHeight());
        }
    }

    @Override
    public void afterClickDown() {
        if (null != this.delegator) {
            this.delegator.afterClickDown(this);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Runs for every setText above, so the delegator gets each display update as before and
        // after lengths.
        if (null != this.delegator) {
            this.delegator.onTextChangeListener(lengthBefore, lengthAfter);
        }
    }

    // While encrypted with the last character shown, callers only see bullets of the same length.
    @Override
    public Editable getText() {
        // Checks run in order: before init finishes, in plain mode, or in encrypt state with the
        // last character hidden, the real text is returned; in that last case it already holds
        // only bullets.
        if (!initialized) {
            return super.getText();
        }
        if (!params.isEncryptState()) {
            return super.getText();
        }
        if (!params.isLastCharacterShown()) {
            return super.getText();
        }
        int length = super.getText().length();
        maskedText.clear();
        maskedText.append(repeatString(length, "•"));
        return maskedText;
    }

    /**
     * Empty labels are ignored, as in setBackKeyText.
     */
    public void setFinishKeyText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        this.params.setFinishKeyText(text);
        this.sipKeyboard.setFinishKeyText(text);
    }

    public void setBackKeyText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        this.params.setBackKeyText(text);
        this.sipKeyboard.setBackKeyText(text);
    }

    /**
     * Dispatches the delayed messages on the main looper; WeakHandler passes the owner into
     * onMessage, and other what values are ignored.
     */
    static class SipHandler extends WeakHandler<SipEditText> {

        SipHandler(SipEditText owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        protected void onMessage(Message message, SipEditText owner) {
            switch (message.what) {
                case 1:
                    owner.setCursorVisible(true);
                    break;
                case 2:
                    owner.maskAll();
                    break;
            }
        }
    }

    /**
     * Gaining focus opens the keyboard and losing it closes this field's keyboard.
     */
    class FocusChangeListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showSecurityKeyBoard();
            } else {
                hideSecurityKeyBoard();
            }
        }

    }

    /**
     * The input type is TYPE_NULL while the keyboard opens and the touch is processed, which keeps
     * the system keyboard from appearing, and then goes back to plain text; returning true
     * consumes the event.
     */
    class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setInputType(InputType.TYPE_NULL);
            showKeyboard();
            onTouchEvent(event);
            setInputType(InputType.TYPE_CLASS_TEXT);
            return true;
        }

    }
}
