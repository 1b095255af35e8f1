/*
 * Tests SipEditText through ExampleActivity under Robolectric, typing only through the keyboard's
 * buttons via ExampleRunner's helpers. The class registers itself as delegator of both fields and
 * records callbacks into two strings that the assertions compare. Encryption is checked by
 * decrypting with private keys from a test resource. The test sits in the sipedit package so that
 * it can read SipEditText's params field.
 */
package com.lorvatix.mobile.sipedit;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static com.lorvatix.mobile.example.ExampleRunner.key;
import static com.lorvatix.mobile.example.ExampleRunner.keys;
import static com.lorvatix.mobile.example.ExampleRunner.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorvatix.mobile.example.ExampleActivity;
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
import java.security.spec.RSAPrivateKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SipEditTextTest implements SipEditTextDelegator {

    /**
     * events gets + or - and the height for each show or hide. typing gets before>after for each
     * text change and c for each key press.
     */
    private final StringBuilder events = new StringBuilder();
    private final StringBuilder typing = new StringBuilder();
    private ExampleActivity activity;
    private SipEditText field;
    private SipEditText other;

    @Before
    public void setUp() {
        // Any show during setup went to ExampleActivity, the delegator at that time; from here on,
        // callbacks reach this test.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        field = activity.password;
        other = activity.confirm;
        field.setSipDelegator(this);
        other.setSipDelegator(this);
    }

    private String events() {
        // Idles the main looper first so that callbacks still queued there are counted.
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
        // Recorded as before>after, for example 2>3 when a third character arrives.
        typing.append(lengthBefore).append(">").append(lengthAfter);
    }

    @Test
    public void keyboardShowsAndHidesEveryWayOnceEach() {
        Dialog keyboard = ShadowDialog.getLatestDialog();
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        assertTrue(keyboard.isShowing());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_SECURE);
        assertNotEquals(0, keyboard.getWindow().getAttributes().flags & FLAG_SECURE);
        // BACK while the keyboard is showing must be consumed and must hide it.
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        events();
        field.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        key("Done").performClick();
        events();
        tap(field, "");
        // With the default outSideDisappear, an outside touch dismisses the keyboard. After
        // setting it to false below, the same touch leaves the keyboard up.
        keyboard.onTouchEvent(outside);
        events();
        field.setOutSideDisappear(false);
        field.showSecurityKeyBoard();
        keyboard.onTouchEvent(outside);
        other.requestFocus();
        events();
        field.requestFocus();
        field.hideSecurityKeyBoard();
        events();
        field.showSecurityKeyBoard();
        ((ViewGroup) field.getParent()).removeView(field);
        // The same two fifths of the display height that SipKeyboardManager computes, for example
        // 768 for 1920 pixels.
        String height = String.valueOf(activity.getResources().getDisplayMetrics().heightPixels * 2 / 5);
        // Each sign is followed by the height, so -+ with 768 becomes -768+768.
        assertEquals("-+-+-++-+--++-".replaceAll(".", "$0" + height), events());
    }

    private static String labels() {
        StringBuilder labels = new StringBuilder();
        keys().forEach(key -> labels.append(key.getText()).append(","));
        return labels.toString();
    }

    @Test
    public void keysTypeBulletsOrPlainTextAndBackDeletes() {
        tap(field, "ab1");
        key("Delete").performClick();
        // In the default encrypted mode the field shows a bullet per character: ab1 minus one
        // character leaves two bullets.
        assertEquals("••", field.getText().toString());
        // For the third key the length goes 2>3 and then the click is counted. Delete gives 3>2
        // and another c, so text changes come before afterClickDown.
        assertTrue(typing.toString().endsWith("2>3c3>2c"));
        field.setEncryptState(false);
        tap(field, "aB");
        // The two earlier characters are expected to be gone once encryption is off, leaving only
        // the plain aB.
        assertEquals("aB", field.getText().toString());
        key("Delete").performClick();
        assertEquals("a", field.getText().toString());
    }

    @Test
    public void keyboardLayoutFollowsSettings() {
        // Settings are changed while the keyboard is hidden because the layout is built at show
        // time.
        field.hideSecurityKeyBoard();
        field.setSpaceKeyIcon("android:drawable/ic_delete");
        field.showSecurityKeyBoard();
        assertNotNull(key("Space").getCompoundDrawables()[0]);
        field.hideSecurityKeyBoard();
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setDisorderType(DisorderType.DIGITS);
        field.setFinishKeyText("OK");
        field.showSecurityKeyBoard();
        String digits = labels();
        field.hideSecurityKeyBoard();
        field.showSecurityKeyBoard();
        // Each show reshuffles the digits, so two shows are expected to give different orders.
        assertNotEquals(digits, labels());
        // NUMBERS drawn row by row: nine digits, Delete, the tenth digit, then OK. This holds
        // because DIGITS moves only digits.
        assertTrue(labels().matches("(\\d,){9}Delete,\\d,OK,"));
    }

    @Test
    public void maxLengthAndRegexRefuseKeys() {
        field.setPasswordMaxLength(3);
        field.setInputRegex("[a-z]");
        // a is kept, 1 fails the regex, b and c fill the remaining places, and d is over the
        // limit, so three lowercase classes remain.
        tap(field, "a1bcd");
        assertArrayEquals(new int[]{2, 2, 2}, field.getCipherAttributes(false));
    }

    private static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void lastCharacterShowsForOneSecondAfterTheLatestKey() {
        field.setLastCharacterShown(true);
        tap(field, "a");
        idle(600);
        tap(field, "b");
        idle(600);
        // 600 ms after b, the last character still shows while a is already masked; getText gives
        // bullets throughout.
        assertEquals("•b", field.getEditableText().toString());
        assertEquals("••", field.getText().toString());
        idle(400);
        // 1000 ms after b it is masked too, so the one-second wait started again with b.
        assertEquals("••", field.getEditableText().toString());
    }

    private static byte[] marshall(SipEditText field) {
        Parcel parcel = Parcel.obtain();
        // params is package-private in SipEditText and reachable from this package. Equal
        // serialized bytes mean equal settings.
        field.params.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void restoredFieldKeepsEverySettingAndClearsInput() {
        field.setEncryptState(false);
        field.setCipherType(SipEditText.CIPHER_TYPE_RSA);
        field.setPasswordMaxLength(8);
        field.setInputRegex("\\d");
        field.setDisorderType(DisorderType.DIGITS);
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setFinishKeyText("OK");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(field.onSaveInstanceState(), 0);
        // Rewind before reading, since a Parcel reads from its current position.
        parcel.setDataPosition(0);
        // other gets input first, so the test can check that the restore clears it.
        tap(other, "abc");
        other.onRestoreInstanceState(parcel.readParcelable(getClass().getClassLoader()));
        assertEquals(0, other.getCipherAttributes().length);
        assertArrayEquals(marshall(field), marshall(other));
    }

    private static byte[] decrypt(SipEditText field) throws Exception {
        Properties keys = new Properties();
        // Private keys come from a test resource at the classpath root, hence the leading slash.
        keys.load(SipEditTextTest.class.getResourceAsStream("/sip_private_keys.properties"));
        byte[] data = Base64.getDecoder().decode(field.getEncryptData().getEncryptInput());
        if (field.getCipherType() == SipEditText.CIPHER_TYPE_RSA) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                    new BigInteger(keys.getProperty("rsa1024.modulus"), 16), new BigInteger(keys.getProperty("rsa1024.privateExponent"), 16))));
            return rsa.doFinal(data);
        }
        // Same C1C3C2 order that encryptSm2 uses, which is needed to split the ciphertext
        // correctly.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(keys.getProperty("sm2.privateKey"), 16),
                new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
        return engine.processBlock(data, 0, data.length);
    }

    private static String hashAndRandom(String algorithm) throws Exception {
        // The provider supplies SM3, which the JDK's own providers lack. The expected plaintext is
        // the digest's hex followed by R1's hex.
        byte[] digest = MessageDigest.getInstance(algorithm, new BouncyCastleProvider()).digest("abc123".getBytes());
        return Hex.toHexString(digest) + Hex.toHexString("R1".getBytes());
    }

    @Test
    public void encryptedDataDecryptsToValueAndServerRandom() throws Exception {
        field.setServerRandom("R1");
        tap(field, "abc123");
        // Ciphertext is random per call, so the test compares decrypted plaintext. The default
        // settings give SM2 with SM3 hashing.
        assertEquals(hashAndRandom("SM3"), Hex.toHexString(decrypt(field)));
        field.setCipherType(SipEditText.CIPHER_TYPE_RSA);
        assertEquals(hashAndRandom("SHA-256"), Hex.toHexString(decrypt(field)));
        field.setOutputValueType(SipEditText.OUTPUT_VALUE_ORIGINAL);
        assertEquals("abc123R1", new String(decrypt(field)));
    }

    private int errorCode() {
        return assertThrows(CodeException.class, field::getEncryptData).getCode();
    }

    @Test
    public void shortInputOrUnknownCipherThrows() {
        field.setPasswordMinLength(0);
        // With no input, the error is still too short even when the minimum is zero.
        assertEquals(SipKeyboardManager.ERROR_INPUT_TOO_SHORT, errorCode());
        field.setPasswordMinLength(6);
        tap(field, "abc12");
        assertEquals(SipKeyboardManager.ERROR_INPUT_TOO_SHORT, errorCode());
        // The sixth character reaches the minimum, so only the cipher type can fail next.
        tap(field, "3");
        field.setCipherType(7);
        assertEquals(SipKeyboardManager.ERROR_CIPHER_TYPE, errorCode());
    }

    @Test
    public void inputEqualsWithOnlyWhenBothEncryptedAndSame() throws CodeException {
        tap(field, "abc123");
        tap(other, "abc123");
        assertTrue(field.inputEqualsWith(other));
        // Delete acts on the latest dialog's keyboard; either way, the two inputs now differ by
        // one character.
        key("Delete").performClick();
        assertFalse(field.inputEqualsWith(other));
        other.setEncryptState(false);
        tap(other, "abc123");
        // The characters are the same, but other is no longer encrypted, so the comparison must
        // fail.
        assertFalse(field.inputEqualsWith(other));
    }

    @Test
    public void cipherAttributesClassifyEachCharacterInOrderOrShuffled() {
        tap(field, "a1B@xyz");
        int[] inOrder = field.getCipherAttributes(false);
        // a is lowercase 2, 1 is a digit 1, B is uppercase 3 and @ is other 4, followed by three
        // lowercase letters.
        assertArrayEquals(new int[]{2, 1, 3, 4, 2, 2, 2}, inOrder);
        int[] shuffled = field.getCipherAttributes(true);
        // A random shuffle can return the input order, so up to ten draws are taken before
        // asserting a change.
        for (int i = 0; i < 9 && Arrays.equals(shuffled, inOrder); i++) {
            shuffled = field.getCipherAttributes(true);
        }
        assertFalse(Arrays.equals(shuffled, inOrder));
        Arrays.sort(shuffled);
        assertArrayEquals(new int[]{1, 2, 2, 2, 2, 3, 4}, shuffled);
    }
}
