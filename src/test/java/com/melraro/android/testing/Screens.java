/*
 * Turns an activity's window, and any dialog showing on top of it, into plain lines of text by
 * walking each view tree depth first, so tests can assert on or print what the screen shows.
 */
package com.melraro.android.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * What a screen shows, as lines of text: its title, then each shown text, field and button, and the dialog on
 * top of it if there is one.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * The first line reads "screen <simple class name>: <title>". The dialog's views follow a
     * "dialog:" line only when the dialog is non-null and showing.
     */
    public static String describe(Activity activity, Dialog dialog) {
        StringBuilder out = new StringBuilder("screen ").append(activity.getClass().getSimpleName())
                .append(": ").append(activity.getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with all its children, since the return
        // comes before the recursion.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Subclasses are tested before their parents: EditText and CompoundButton are both
        // TextViews, and CompoundButton is a Button. A checkbox therefore prints as "[x] text"
        // rather than "button text".
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  field [").append(field.getText()).append("] hint: ").append(field.getHint()).append('\n');
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append("  ").append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        } else if (view instanceof Button) {
            out.append("  button ").append(((Button) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // A view's own line is written before its children's, so the text follows the tree in
        // depth-first order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), out);
        }
    }
}
