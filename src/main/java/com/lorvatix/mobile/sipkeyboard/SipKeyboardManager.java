/*
 * Builds a keyboard of Buttons in a bottom-aligned Dialog and keeps each accepted character in a
 * StringBuilder. showKeyboard picks a page, arrange shuffles it according to the disorder setting,
 * and drawKeys makes the buttons. onKey then edits the input and reports to the
 * SipKeyboardListener. The input is read back as a length, as a comparison, as character classes
 * or, through getEncryptData, encrypted with SM2 or RSA. All settings sit in one SipParams, which
 * is read when keys are drawn or data is encrypted.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipedit.SipEditText;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * The secure keyboard in its own window at the bottom of the Activity; it keeps the typed characters.
 */
public class SipKeyboardManager {

    /**
     * Codes carried by the CodeException from getEncryptData: input too short, unknown cipher
     * type, and encryption failure.
     */
    public static final int ERROR_INPUT_TOO_SHORT = 1001;

    public static final int ERROR_CIPHER_TYPE = 1002;

    public static final int ERROR_ENCRYPT = 1003;

    /**
     * Control keys use characters above 127. The ALL shuffle in arrange therefore leaves them in
     * place, and drawKeys widens them by the same test.
     */
    private static final char SHIFT = '\u21E7';
    private static final char BACK = '\u232B';
    private static final char SWITCH = '\u21C4';
    private static final char FINISH = '\u21B5';

    /**
     * Each string is one row and each character one key. NUMBERS has no SWITCH key, so a number
     * keyboard cannot leave its page.
     */
    private static final String[] QWERTY = {"1234567890", "qwertyuiop", "asdfghjkl", SHIFT + "zxcvbnm" + BACK, SWITCH + " " + FINISH};
    private static final String[] SYMBOLS = {"!@#$%^&*()", "-_=+[]{}\\|", ";:'\",.<>/?", "`~" + BACK, SWITCH + " " + FINISH};
    private static final String[] NUMBERS = {"123", "456", "789", BACK + "0" + FINISH};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final SipKeyboardListener listener;
    private final SipParams params = new SipParams();
    /**
     * The typed characters, in the case they were entered in; onKey appends only while the input
     * is shorter than passwordMaxLength.
     */
    private final StringBuilder input = new StringBuilder();
    private final Dialog dialog;
    private final LinearLayout keys;
    private final int keyboardHeight;
    /**
     * page is the unshuffled array, compared by identity with QWERTY; layout holds its shuffled
     * rows as drawn.
     */
    private String[] page;
    private String[] layout;
    private boolean shifted;

    public SipKeyboardManager(Context context, SipKeyboardListener listener, int width, int height, int densityDpi, boolean secureSupported) {
        this.context = context;
        this.listener = listener;
        // Integer division: a height of 1920 pixels gives 768.
        this.keyboardHeight = height * 2 / 5;
        // These replace SipParams' empty key texts until a setter changes them.
        params.setFinishKeyText("Done");
        params.setBackKeyText("Delete");
        keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.VERTICAL);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(keys);
        dialog.setOnDismissListener(d -> listener.onKeyboardDismiss());
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(width, keyboardHeight);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The field keeps focus; touches outside reach the Activity and are only watched.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | (secureSupported ? WindowManager.LayoutParams.FLAG_SECURE : 0));
    }

    public void showKeyboard() {
        // A second call while the keyboard is showing does nothing: no reshuffle and no second
        // show event.
        if (isKeyboardShowing()) {
            return;
        }
        SIPKeyboardType type = params.getSipKeyboardType();
        showPage(type == SIPKeyboardType.NUMBER_KEYBOARD ? NUMBERS : type == SIPKeyboardType.SYMBOL_KEYBOARD ? SYMBOLS : QWERTY);
        dialog.setCanceledOnTouchOutside(params.isOutSideDisappear());
        listener.onKeyboardShown();
        dialog.show();
    }

    public void hideKeyboard() {
        dialog.dismiss();
    }

    public boolean isKeyboardShowing() {
        return dialog.isShowing();
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    private void showPage(String[] page) {
        this.page = page;
        this.layout = arrange(page);
        shifted = false;
        drawKeys();
    }

    private String[] arrange(String[] page) {
        // Rows are joined with newlines, which neither selection test picks. Splitting again
        // therefore restores the same row lengths, and only the chosen characters trade places.
        char[] chars = TextUtils.join("\n", page).toCharArray();
        List<Integer> slots = new ArrayList<>();
        List<Character> values = new ArrayList<>();
        for (int i = 0; i < chars.length; i++) {
            DisorderType type = params.getDisorderType();
            // ALL picks printable ASCII except space, and DIGITS picks only digits; NONE or null
            // picks nothing. On NUMBERS with DIGITS, BACK and FINISH stay where they are.
            if (type == DisorderType.ALL ? chars[i] > ' ' && chars[i] < 127 : type == DisorderType.DIGITS && Character.isDigit(chars[i])) {
                slots.add(i);
                values.add(chars[i]);
            }
        }
        Collections.shuffle(values, RANDOM);
        for (int i = 0; i < slots.size(); i++) {
            chars[slots.get(i)] = values.get(i);
        }
        return new String(chars).split("\n");
    }

    private void drawKeys() {
        keys.removeAllViews();
        for (String row : layout) {
            LinearLayout line = new LinearLayout(context);
            for (char c : row.toCharArray()) {
                Button key = new Button(context);
                key.setText(label(c));
                key.setAllCaps(false);
                key.setPadding(0, 0, 0, 0);
                key.setSoundEffectsEnabled(params.isHasButtonClickSound());
                key.setOnClickListener(v -> onKey(v, c));
                if (c == ' ') {
                    // getIdentifier also accepts a full package:type/name, as the example's icon
                    // uses. A name it cannot resolve gives 0, which sets no drawable.
                    key.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getIdentifier(params.getSpaceKeyIcon(), "drawable", context.getPackageName()), 0, 0, 0);
                }
                // Zero width with weights splits each row: space gets 4 shares, control keys 1.5
                // and others 1. In QWERTY's bottom row, space therefore takes 4 of 7 shares.
                line.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, c == ' ' ? 4 : c > 127 ? 1.5f : 1));
            }
            keys.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private String label(char c) {
        // The switch key names where it leads: #+= on the letters page and abc on the symbols
        // page.
        return c == BACK ? params.getBackKeyText() : c == FINISH ? params.getFinishKeyText()
                : c == SWITCH ? (page == QWERTY ? "#+=" : "abc") : c == ' ' ? "Space" : typed(c);
    }

    private String typed(char c) {
        // toUpperCase leaves digits and symbols unchanged, so shift alters only letters.
        return String.valueOf(shifted ? Character.toUpperCase(c) : c);
    }

    private void onKey(View key, char c) {
        if (params.isWithKeyAnimation()) {
            AlphaAnimation press = new AlphaAnimation(0.4f, 1f);
            press.setDuration(150);
            key.startAnimation(press);
        }
        if (c == BACK) {
            // Back on empty input changes nothing and sends no deletion event.
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
                listener.onLastCharacterDeleted();
            }
        } else if (c == FINISH) {
            hideKeyboard();
        } else if (c == SHIFT) {
            shifted = !shifted;
            drawKeys();
        } else if (c == SWITCH) {
            // showPage reshuffles and drops shift, whereas SHIFT above only redraws the same
            // layout.
            showPage(page == QWERTY ? SYMBOLS : QWERTY);
        } else if (input.length() < params.getPasswordMaxLength()
                && (TextUtils.isEmpty(params.getInputRegex()) || typed(c).matches(params.getInputRegex()))) {
            // A character is stored only while the input is shorter than the maximum and, when a
            // regex is set, only if the single character matches it whole. With a maximum of 3 and
            // [a-z], typing a1bcd keeps abc.
            input.append(typed(c));
            listener.onInsertCharacters(typed(c));
        }
        // Called for every key, including control keys and refused characters.
        listener.afterClickDown();
    }

    public int getInputLength() {
        return input.length();
    }

    public void clear() {
        input.setLength(0);
    }

    public boolean inputEqualsWith(SipKeyboardManager other) {
        // Compares the typed characters exactly, case included; nothing is encrypted.
        return input.toString().contentEquals(other.input);
    }

    /**
     * Classes are 1 for a digit, 2 for lowercase, 3 for uppercase and 4 for anything else. With
     * random set, this is an inside-out Fisher–Yates shuffle, so every order is equally likely.
     */
    public int[] getCipherAttributes(boolean random) {
        int[] attributes = new int[input.length()];
        for (int i = 0; i < attributes.length; i++) {
            char c = input.charAt(i);
            // Shuffled while filled: the new class takes a random place, whose class moves to i.
            int j = random ? RANDOM.nextInt(i + 1) : i;
            // Example for a1 with j drawn as 0 at i = 1: [2] becomes [1, 2]. With random false, j
            // equals i, so this line changes nothing before the overwrite.
            attributes[i] = attributes[j];
            attributes[j] = Character.isDigit(c) ? 1 : Character.isLowerCase(c) ? 2 : Character.isUpperCase(c) ? 3 : 4;
        }
        return attributes;
    }

    public SipResult getEncryptData() throws CodeException {
        // Empty input is refused even when the minimum is zero or below.
        if (input.length() == 0 || input.length() < params.getPasswordMinLength()) {
            throw new CodeException(ERROR_INPUT_TOO_SHORT, "input too short");
        }
        boolean sm2 = params.getCipherType() == SipEditText.CIPHER_TYPE_SM2;
        if (!sm2 && params.getCipherType() != SipEditText.CIPHER_TYPE_RSA) {
            throw new CodeException(ERROR_CIPHER_TYPE, "unknown cipher type " + params.getCipherType());
        }
        try {
            byte[] value = input.toString().getBytes(StandardCharsets.UTF_8);
            // Only OUTPUT_VALUE_HASH hashes: SM3 for SM2 and SHA-256 for RSA, both 32 bytes.
            if (params.getOutputValueType() == SipEditText.OUTPUT_VALUE_HASH) {
                value = (sm2 ? new SM3.Digest() : MessageDigest.getInstance("SHA-256")).digest(value);
            }
            byte[] random = params.getServerRandom().getBytes(StandardCharsets.UTF_8);
            // The plaintext is the value followed by the server random. Hashed abc123 plus R1 is
            // 32 + 2 = 34 bytes; raw it is 6 + 2 = 8 bytes.
            byte[] plain = ByteBuffer.allocate(value.length + random.length).put(value).put(random).array();
            return new SipResult(Base64.encodeToString(sm2 ? encryptSm2(plain) : encryptRsa(plain), Base64.NO_WRAP));
        } catch (GeneralSecurityException | InvalidCipherTextException | IOException e) {
            // Key, padding and cipher errors all become ERROR_ENCRYPT, keeping the cause's
            // message.
            throw new CodeException(ERROR_ENCRYPT, "encryption failed: " + e.getMessage());
        }
    }

    private static byte[] encryptSm2(byte[] plain) throws IOException, InvalidCipherTextException {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECPublicKeyParameters key = new ECPublicKeyParameters(curve.getCurve().decodePoint(Hex.decode(publicKey("sm2.publicKey"))), new ECDomainParameters(curve));
        // C1C3C2 fixes the ciphertext's part order, and a decryptor must use the same mode. Each
        // call draws fresh randomness, so ciphertexts differ for the same input.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    private static byte[] encryptRsa(byte[] plain) throws IOException, GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key is Base64 of an X.509 public key. A plaintext longer than the key and padding
        // allow makes doFinal throw.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey("rsa1024.publicKey"), Base64.DEFAULT))));
        return rsa.doFinal(plain);
    }

    private static String publicKey(String name) throws IOException {
        Properties keys = new Properties();
        // Read on every encryption from the resource in this class's package, since the name has
        // no leading slash.
        try (InputStream in = SipKeyboardManager.class.getResourceAsStream("sip_keys.properties")) {
            keys.load(in);
        }
        return keys.getProperty(name);
    }

    /**
     * Stored only. Layout settings take effect at the next draw (show, shift or page switch),
     * while limits and cipher settings apply from the next key or getEncryptData.
     */
    public void setKeyboardType(SIPKeyboardType type) {
        params.setSipKeyboardType(type);
    }

    public void setEncryptState(boolean state) {
        params.setEncryptState(state);
    }

    public void setCipherType(int type) {
        params.setCipherType(type);
    }

    public void setOutputValueType(int type) {
        params.setOutputValueType(type);
    }

    public void setPasswordMaxLength(int length) {
        params.setPasswordMaxLength(length);
    }

    public void setPasswordMinLength(int length) {
        params.setPasswordMinLength(length);
    }

    public void setLastCharacterShown(boolean shown) {
        params.setLastCharacterShown(shown);
    }

    public void setKeyAnimation(boolean animation) {
        params.setKeyAnimation(animation);
    }

    public void setOutSideDisappear(boolean outSideDisappear) {
        params.setOutSideDisappear(outSideDisappear);
    }

    public void setHasButtonClickSound(boolean hasButtonClickSound) {
        params.setHasButtonClickSound(hasButtonClickSound);
    }

    public void setInputRegex(String regex) {
        params.setInputRegex(regex);
    }

    public void setDisorderType(DisorderType disorderType) {
        params.setDisorderType(disorderType);
    }

    public void setServerRandom(String serverRandom) {
        params.setServerRandom(serverRandom);
    }

    public void setSpaceKeyIcon(String resName) {
        params.setSpaceKeyIcon(resName);
    }

    public void setFinishKeyText(String text) {
        params.setFinishKeyText(text);
    }

    public void setBackKeyText(String text) {
        params.setBackKeyText(text);
    }
}
