package com.lorvatix.mobile.sipedit;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static com.lorvatix.mobile.example.ExampleRunner.key;
import static com.lorvatix.mobile.example.ExampleRunner.keys;
import static com.lorvatix.mobile.example.ExampleRunner.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardManager;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SipEditTextTest implements SipEditTextDelegator {

    private final StringBuilder events = new StringBuilder();
    private final StringBuilder typing = new StringBuilder();
    private Activity activity;
    private SipEditText field;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = field();
    }

    private SipEditText field() {
        SipEditText field = new SipEditText(activity);
        field.setSipDelegator(this);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(field);
        return field;
    }

    private String events() {
        shadowOf(getMainLooper()).idle();
        return events.toString();
    }

    @Override
    public void beforeKeyboardShow(SipEditText editText, int keyboardHeight) {
        events.append("+").append(keyboardHeight);
    }

    @Override
    public void afterKeyboardHidden(SipEditText editText, int keyboardHeight) {
        events.append("-").append(keyboardHeight);
    }

    @Override
    public void afterClickDown(SipEditText editText) {
        typing.append("c");
    }

    @Override
    public void onTextChangeListener(int lengthBefore, int lengthAfter) {
        typing.append(lengthBefore).append(">").append(lengthAfter);
    }

    @Test
    public void keyboardShowsAndHidesEveryWayOnceEach() {
        field.requestFocus();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_SECURE);
        assertNotEquals(0, ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & FLAG_SECURE);
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        events();
        field.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        key("Done").performClick();
        events();
        tap(field, "");
        ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        events();
        field.setOutSideDisappear(false);
        field.showSecurityKeyBoard();
        ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        field().requestFocus();
        events();
        field.showSecurityKeyBoard();
        field.hideSecurityKeyBoard();
        assertFalse(field.isKeyBoardShowing());
        String height = String.valueOf(activity.getResources().getDisplayMetrics().heightPixels * 2 / 5);
        assertEquals("+-+-+-++-+--".replaceAll(".", "$0" + height), events());
    }

    private static String labels() {
        return keys().stream().map(Button::getText).collect(Collectors.toList()).toString();
    }

    @Test
    public void keysTypeBulletsOrPlainTextAndBackDeletes() {
        tap(field, "ab1");
        key("Delete").performClick();
        assertEquals("••", field.getText().toString());
        assertTrue(typing.toString().endsWith("2>3c3>2c"));
        field.setEncryptState(false);
        tap(field, "aB");
        assertEquals("aB", field.getText().toString());
        key("Delete").performClick();
        assertEquals("a", field.getText().toString());
    }

    @Test
    public void keyboardLayoutFollowsSettings() {
        field.showSecurityKeyBoard();
        String qwerty = labels();
        field.setDisorderType(DisorderType.ALL);
        field.setSpaceKeyIcon("android:drawable/ic_delete");
        field.setKeyAnimation(true);
        field.setHasButtonClickSound(true);
        field.hideSecurityKeyBoard();
        field.showSecurityKeyBoard();
        assertNotEquals(qwerty, labels());
        assertNotNull(key("Space").getCompoundDrawables()[0]);
        key("a").performClick();
        assertNotNull(key("a").getAnimation());
        assertTrue(key("a").isSoundEffectsEnabled());
        field.hideSecurityKeyBoard();
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setDisorderType(DisorderType.DIGITS);
        field.setFinishKeyText("OK");
        field.showSecurityKeyBoard();
        String digits = labels();
        field.hideSecurityKeyBoard();
        field.showSecurityKeyBoard();
        assertNotEquals(digits, labels());
        assertTrue(labels().matches("\\[(\\d, ){9}Delete, \\d, OK]"));
    }

    @Test
    public void maxLengthAndRegexRefuseKeys() {
        field.setPasswordMaxLength(3);
        field.setInputRegex("[a-z]");
        tap(field, "a1bcd");
        assertArrayEquals(new int[]{2, 2, 2}, field.getCipherAttributes(false));
    }

    @Test
    public void lastCharacterShowsForOneSecondAfterTheLatestKey() {
        field.setLastCharacterShown(true);
        tap(field, "a");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(field, "b");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("•b", field.getEditableText().toString());
        assertEquals("••", field.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("••", field.getEditableText().toString());
    }

    private static byte[] marshall(SipEditText field) {
        Parcel parcel = Parcel.obtain();
        field.params.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void restoredFieldKeepsEverySettingAndClearsInput() {
        field.setEncryptState(false);
        field.setCipherType(SipEditText.CIPHER_TYPE_RSA);
        field.setOutputValueType(SipEditText.OUTPUT_VALUE_ORIGINAL);
        field.setPasswordMaxLength(8);
        field.setPasswordMinLength(2);
        field.setLastCharacterShown(true);
        field.setKeyAnimation(true);
        field.setOutSideDisappear(false);
        field.setHasButtonClickSound(true);
        field.setInputRegex("\\d");
        field.setDisorderType(DisorderType.DIGITS);
        field.setServerRandom("r");
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setSpaceKeyIcon("android:drawable/ic_delete");
        field.setFinishKeyText("OK");
        field.setBackKeyText("Del");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(field.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        SipEditText restored = field();
        tap(restored, "abc");
        restored.onRestoreInstanceState(parcel.readParcelable(getClass().getClassLoader()));
        assertEquals(0, restored.getCipherAttributes().length);
        assertEquals(SIPKeyboardType.NUMBER_KEYBOARD, restored.getSipKeyboardType());
        assertArrayEquals(marshall(field), marshall(restored));
    }

    private static byte[] decrypt(SipEditText field) throws Exception {
        Properties keys = new Properties();
        keys.load(SipEditTextTest.class.getResourceAsStream("/sip_private_keys.properties"));
        byte[] data = Base64.getDecoder().decode(field.getEncryptData().getEncryptInput());
        if (field.getCipherType() == SipEditText.CIPHER_TYPE_RSA) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("rsa1024.privateKey")))));
            return rsa.doFinal(data);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(keys.getProperty("sm2.privateKey"), 16),
                new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
        return engine.processBlock(data, 0, data.length);
    }

    private static String hashAndRandom(String algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm, new BouncyCastleProvider()).digest("abc123".getBytes());
        return Hex.toHexString(digest) + Hex.toHexString("R1".getBytes());
    }

    @Test
    public void encryptedDataDecryptsToValueAndServerRandom() throws Exception {
        field.setServerRandom("R1");
        tap(field, "abc123");
        assertEquals(hashAndRandom("SM3"), Hex.toHexString(decrypt(field)));
        field.setCipherType(SipEditText.CIPHER_TYPE_RSA);
        assertEquals(hashAndRandom("SHA-256"), Hex.toHexString(decrypt(field)));
        field.setOutputValueType(SipEditText.OUTPUT_VALUE_ORIGINAL);
        assertEquals("abc123R1", new String(decrypt(field)));
    }

    @Test
    public void shortInputOrUnknownCipherThrows() {
        field.setPasswordMinLength(0);
        assertEquals(SipKeyboardManager.ERROR_INPUT_TOO_SHORT, assertThrows(CodeException.class, field::getEncryptData).getCode());
        field.setPasswordMinLength(6);
        tap(field, "abc12");
        assertEquals(SipKeyboardManager.ERROR_INPUT_TOO_SHORT, assertThrows(CodeException.class, field::getEncryptData).getCode());
        tap(field, "3");
        field.setCipherType(7);
        assertEquals(SipKeyboardManager.ERROR_CIPHER_TYPE, assertThrows(CodeException.class, field::getEncryptData).getCode());
    }

    @Test
    public void inputEqualsWithOnlyWhenBothEncryptedAndSame() throws CodeException {
        SipEditText other = field();
        tap(field, "abc123");
        tap(other, "abc123");
        assertTrue(field.inputEqualsWith(other));
        key("Delete").performClick();
        assertFalse(field.inputEqualsWith(other));
        other.setEncryptState(false);
        tap(other, "abc123");
        assertFalse(field.inputEqualsWith(other));
    }

    @Test
    public void cipherAttributesClassifyEachCharacterInOrderOrShuffled() {
        tap(field, "a1B@xyz");
        assertArrayEquals(new int[]{2, 1, 3, 4, 2, 2, 2}, field.getCipherAttributes(false));
        int[] shuffled = field.getCipherAttributes(true);
        for (int i = 0; i < 9 && Arrays.equals(shuffled, field.getCipherAttributes(false)); i++) {
            shuffled = field.getCipherAttributes(true);
        }
        assertFalse(Arrays.equals(shuffled, field.getCipherAttributes(false)));
        Arrays.sort(shuffled);
        assertArrayEquals(new int[]{1, 2, 2, 2, 2, 3, 4}, shuffled);
    }
}
