package com.evlebex.nativeandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives MainActivity through its views as a user would: by the texts on the screen. */
final class Ui {
    private Ui() { }

    /** Starts the activity the way the launcher does. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static List<TextView> texts(View view, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /** Every visible text of the activity's window, one a line. */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** The visible TextView whose text is exactly this, or contains it when none is exact. */
    static TextView find(MainActivity activity, String text) {
        TextView partial = null;
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            String shown = view.getText().toString();
            if (shown.equals(text)) return view;
            if (partial == null && shown.contains(text)) partial = view;
        }
        if (partial == null) throw new AssertionError("not on screen: " + text + "\n" + screen(activity));
        return partial;
    }

    /** Clicks the view that shows this text, or its nearest clickable ancestor. */
    static void click(MainActivity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void type(MainActivity activity, String tag, String text) {
        ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
        idle();
    }

    /** Types into the visible field that shows this hint. */
    static void typeInto(MainActivity activity, String hint, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) { view.setText(text); idle(); return; }
        throw new AssertionError("no field " + hint + " on\n" + screen(activity));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void awaitText(MainActivity activity, String text) {
        await(() -> screen(activity).contains(text), text + " on\n" + screen(activity));
    }

}
