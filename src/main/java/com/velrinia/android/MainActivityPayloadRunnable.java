/*
 * Wraps MainActivity.updateDialog in a Runnable, holding a layout, input field, JSON array of
 * items, a numeric id and an AlertDialog until run passes them all through in one call.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityPayloadRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final EditText input;
    public final JSONArray items;
    /**
     * A primitive long, so its value is fixed when the runnable is built, unlike the JSONArray
     * whose contents can still change.
     */
    public final long id;
    public final AlertDialog dialog;

    public MainActivityPayloadRunnable(MainActivity activity,
                                       LinearLayout layout,
                                       EditText input,
                                       JSONArray items,
                                       long id,
                                       AlertDialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.input = input;
        this.items = items;
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MainActivity.updateDialog(activity, layout, input, items, id, dialog);
    }
}
