/*
 * Builds its screen in code: two SipEditText fields set up the same way by field(), a submit
 * button and a result text, stacked vertically. Pressing submit encrypts the password field's
 * input and shows whether it equals the confirm field, the Base64 ciphertext and the per-character
 * classes. When encryption is refused, it shows the CodeException message instead. The activity is
 * each field's delegator and only logs keyboard show and hide.
 */
package com.lorvatix.mobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.sipedit.SipEditTextDelegator;

import java.util.Arrays;

/**
 * The example app: a password field, a confirm field, a submit button and the result.
 */
public class ExampleActivity extends Activity implements SipEditTextDelegator {

    /**
     * Public so that ExampleRunner and SipEditTextTest can type into the fields directly. submit
     * and result are package-private and are read only by ExampleRunner in this package.
     */
    public SipEditText password;
    public SipEditText confirm;
    Button submit;
    TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = field();
        confirm = field();
        submit = new Button(this);
        submit.setText("Submit");
        submit.setOnClickListener(v -> submit());
        result = new TextView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(password);
        page.addView(confirm);
        page.addView(submit);
        page.addView(result);
        setContentView(page);
    }

    private SipEditText field() {
        SipEditText field = new SipEditText(this);
        field.setSipDelegator(this);
        // The tests find this string's UTF-8 bytes appended after the typed value in the decrypted
        // data.
        field.setServerRandom("20261212");
        field.setCipherType(SipEditText.CIPHER_TYPE_SM2);
        field.setSpaceKeyIcon("android:drawable/ic_menu_edit");
        return field;
    }

    private void submit() {
        try {
            String data = password.getEncryptData().getEncryptInput();
            result.setText((password.inputEqualsWith(confirm) ? "equal" : "not equal") + "\nencrypted: " + data
                    + "\nattributes: " + Arrays.toString(password.getCipherAttributes()));
        } catch (CodeException e) {
            // Reached with too little input or an unknown cipher type. The message replaces the
            // whole result, equality line included.
            result.setText(e.getMessage());
        }
    }

    @Override
    public void beforeKeyboardShow(SipEditText editText, int keyboardHeight) {
        Log.i("Example", "keyboard shown, height " + keyboardHeight);
    }

    @Override
    public void afterKeyboardHidden(SipEditText editText, int keyboardHeight) {
        Log.i("Example", "keyboard hidden, height " + keyboardHeight);
    }

    @Override
    public void afterClickDown(SipEditText editText) {
    }

    @Override
    public void onTextChangeListener(int lengthBefore, int lengthAfter) {
    }
}
