/*
 * Holds the six values given to its constructor and, when run, passes them unchanged to
 * MainActivity.updateDialog. This lets that static call be posted wherever a Runnable is
 * expected.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityDialogTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final EditText text;
    public final JSONArray array;
    public final long id;
    public final AlertDialog dialog;

    public MainActivityDialogTask(MainActivity activity, LinearLayout layout, EditText text, JSONArray array, long id, AlertDialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.array = array;
        this.id = id;
        this.dialog = dialog;
    }

    /**
     * All fields are final, so every run uses the exact references captured at construction,
     * including the same dialog and array objects.
     */
    @Override
    public final void run() {
        MainActivity.updateDialog(this.activity, this.layout, this.text, this.array, this.id, this.dialog);
    }
}
