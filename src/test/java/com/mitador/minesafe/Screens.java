package com.mitador.minesafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helper: reads and taps what a screen shows, as its user would. */
class Screens {
    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The visible view whose own text, or whose children's text, starts with the label. */
    static View find(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no view \"" + label + "\" in\n" + text(a));
        return v;
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the view with the label, or the nearest clickable parent. */
    static void tap(Activity a, String label) {
        View v = find(a, label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the labelled view and builds the screen it starts, which must be of the given class. */
    static <T extends Activity> ActivityController<T> open(Activity from, String label, Class<T> cls) {
        tap(from, label);
        android.content.Intent i = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(cls, i).setup();
    }

    /** The input field whose hint starts with the given text. */
    static EditText field(Activity a, String hint) {
        EditText e = field(a.getWindow().getDecorView(), hint);
        if (e == null) throw new AssertionError("no field \"" + hint + "\"");
        return e;
    }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && v.getVisibility() == View.VISIBLE && ((EditText) v).getHint() != null
                && ((EditText) v).getHint().toString().startsWith(hint)) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText f = field(((ViewGroup) v).getChildAt(i), hint);
                if (f != null) return f;
            }
        return null;
    }

    /** Presses a button of the latest dialog, letting the dialog's own handlers run first. */
    static void press(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The input field of the latest dialog whose hint starts with the given text. */
    static EditText dialogField(String hint) {
        shadowOf(Looper.getMainLooper()).idle();
        EditText e = field(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint);
        if (e == null) throw new AssertionError("no dialog field \"" + hint + "\"");
        return e;
    }

    /** Types the keyword into the list's search field, taps 查询 and returns what the list shows. */
    static String search(Activity a, String hint, String keyword) {
        field(a, hint).setText(keyword);
        tap(a, "查询");
        return text(a);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A real JPEG in the app's photo folder, named the way the camera names its shots. */
    static String photo(android.content.Context c, String name, int color) throws java.io.IOException {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.File f = new java.io.File(Photos.dir(c), name);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f.getAbsolutePath();
    }
}
