/*
 * Drives ExampleActivity under Robolectric as a plain JUnit test, with native graphics so that
 * draw() renders real pixels into the bitmap. Typing goes only through the keyboard's own Buttons,
 * which tap, keys and key find by label in the most recent Robolectric dialog. SipEditTextTest
 * reuses these static helpers. Each key() call walks the view tree again, so it sees the new
 * buttons after every redraw.
 */
package com.lorvatix.mobile.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvatix.mobile.sipedit.SipEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Types -Dpassword and -Dconfirm on ExampleActivity's fields, taps submit, prints the result and
 * saves target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    @Test
    public void run() throws IOException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        tap(activity.password, System.getProperty("password", ""));
        tap(activity.confirm, System.getProperty("confirm", ""));
        // Runs tasks still queued on the main looper, so the screenshot shows the state after
        // typing.
        shadowOf(getMainLooper()).idle();
        screenshot(activity);
        activity.submit.performClick();
        System.out.println(activity.result.getText());
    }

    /**
     * Touches the field, then taps each character's key, pressing shift and the page switch in turn
     * until it shows.
     */
    public static void tap(SipEditText field, String chars) {
        // A down event at (1, 1) inside the field. The tests rely on it bringing up this field's
        // keyboard before any key is searched.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (char c : chars.toCharArray()) {
            // Up to four tries: even tries press shift, labelled with the SHIFT character itself,
            // and odd tries press the page switch, labelled #+= on letters and abc on symbols. For
            // '@' on lowercase letters, shift finds no '@' and then #+= opens the symbols. For 'a'
            // after symbols, the first try finds no shift key there and the second presses abc.
            for (int i = 0; key(String.valueOf(c)) == null && i < 4; i++) {
                Button toggle = key(i % 2 == 0 ? "\u21E7" : key("#+=") != null ? "#+=" : "abc");
                if (toggle != null) {
                    toggle.performClick();
                }
            }
            key(String.valueOf(c)).performClick();
        }
    }

    public static List<Button> keys() {
        List<Button> keys = new ArrayList<>();
        // Depth-first from the dialog's decor view, so buttons come row by row, left to right.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), keys);
        return keys;
    }

    private static void collect(View view, List<Button> keys) {
        if (view instanceof Button) {
            keys.add((Button) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), keys);
        }
    }

    public static Button key(String label) {
        for (Button key : keys()) {
            if (key.getText().toString().equals(label)) {
                return key;
            }
        }
        return null;
    }

    private static void screenshot(Activity activity) throws IOException {
        View screen = activity.getWindow().getDecorView();
        View keyboard = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        // Moves the origin down so the keyboard lands at the bottom, as its window's gravity
        // places it. A 1920-pixel screen with a 768-pixel keyboard draws it from y 1152.
        canvas.translate(0, screen.getHeight() - keyboard.getHeight());
        keyboard.draw(canvas);
        // FileOutputStream fails if the target directory does not exist under the working
        // directory.
        try (OutputStream out = new FileOutputStream("target/example.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
