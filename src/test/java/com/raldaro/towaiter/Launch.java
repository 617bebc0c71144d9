/*
 * Runs SigninActivity once under Robolectric against a freshly started backend and prints the
 * visible texts of its view tree, depth first.
 */
package com.raldaro.towaiter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldaro.towaiter.ui.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The README's start command, not one of the tests: the backend stand-in on its default port, then
 * the launcher activity under Robolectric, printing the texts that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        Backend backend = Backend.start(8765);
        // JUnitCore runs the start test in this process, so the Robolectric runner sets up
        // Android. The backend is stopped before exiting with 0 on success and 1 otherwise.
        boolean ok = new JUnitCore().run(Launch.class).wasSuccessful();
        backend.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + " with " + activity.getApplication().getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and text fields are TextViews too; an empty one prints its hint as [hint],
            // or [null] when it has none.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
