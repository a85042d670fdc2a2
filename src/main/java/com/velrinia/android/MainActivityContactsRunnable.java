/*
 * Holds an activity, a layout, a text field, a JSON array, an account id and a dialog so they can
 * be run later as a Runnable. When run, it passes all six unchanged, in constructor order, to a
 * MainActivity.updateDialog.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityContactsRunnable implements Runnable {
    public final MainActivity activity;

    public final LinearLayout layout;

    public final EditText text;

    public final JSONArray array;

    public final long id;

    public final AlertDialog dialog;

    public MainActivityContactsRunnable(final MainActivity activity, final LinearLayout layout, final EditText text, final JSONArray array, final long id, final AlertDialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.array = array;
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The argument order must match that method's parameter list, so changing the order here
        // breaks the call.
        MainActivity.updateDialog(activity, layout, text, array, id, dialog);
    }
}
