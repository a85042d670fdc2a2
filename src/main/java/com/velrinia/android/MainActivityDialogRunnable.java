/*
 * Runnable that holds a layout, an edit text, a JSON array, a long id and an alert dialog. When
 * run, it hands them with the activity to the static MainActivity.updateDialog.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityDialogRunnable implements Runnable {

    public final MainActivity activity;
    public final JSONArray array;

    public final AlertDialog dialog;

    /**
     * A primitive copied at construction, so later changes to the caller's variable do not reach
     * the update.
     */
    public final long id;

    public final LinearLayout layout;

    public final EditText text;

    public MainActivityDialogRunnable(MainActivity activity, LinearLayout layout, EditText text, JSONArray array, long id, AlertDialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.array = array;
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MainActivity.updateDialog(this.activity, this.layout, this.text, this.array, this.id, this.dialog);
    }
}
