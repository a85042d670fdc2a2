/*
 * Holds an activity, a layout, a text field, a JSON array, a time value and a dialog so they can
 * be run later as a Runnable. When run, it passes all six unchanged, in constructor order, to a
 * static MainActivity method.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityRunnable125 implements Runnable {
    public final MainActivity activity;

    public final LinearLayout layout;

    public final EditText text;

    public final JSONArray array;

    public final long time;

    public final AlertDialog dialog;

    public MainActivityRunnable125(final MainActivity activity, final LinearLayout layout, final EditText text, final JSONArray array, final long time, final AlertDialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.array = array;
        this.time = time;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The argument order must match that method's parameter list, so changing the order here
        // breaks the call.
        MainActivity.$r8$lambda$N6tEPqUoPopv_Iip_ISEEREzEm8(activity, layout, text, array, time, dialog);
    }
}
