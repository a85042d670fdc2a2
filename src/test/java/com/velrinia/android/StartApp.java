/* The README's start: the server stand-in on this machine, MainActivity launched under Robolectric, its screens printed. */
package com.velrinia.android;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Host.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("== Sign-in screen\n" + Host.screen(activity.content));
        // The form is taken as the content's first child, and its children 2, 3 and 5 are used as
        // the phone field, the password field and the button.
        LinearLayout form = (LinearLayout) activity.content.getChildAt(0);
        ((EditText) form.getChildAt(2)).setText("081200000001");
        ((EditText) form.getChildAt(3)).setText("velrinia");
        ((Button) form.getChildAt(5)).performClick();
        // Polls up to 300 times, idling the main looper with 20 ms sleeps, which is about six
        // seconds; the result is ignored, so the screen is printed even on timeout.
        Host.waitFor(() -> activity.screen == 0 && Host.screen(activity.content).contains("Belum ada percakapan"));
        System.out.println("== MainActivity, home (signed in as account " + activity.myId + ")\n" + Host.screen(activity.content));
    }
}
