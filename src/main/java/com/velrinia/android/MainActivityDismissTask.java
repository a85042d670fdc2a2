/*
 * Captures a dialog, a room id, its title and its type, and on run hands them with the activity to
 * MainActivity.runDismissTask.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityDismissTask implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final long id;
    public final String title;
    public final String type;

    public MainActivityDismissTask(MainActivity activity, AlertDialog dialog, long id, String title, String type) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.title = title;
        this.type = type;
    }

    @Override
    public final void run() {
        MainActivity.runDismissTask(this.activity, this.dialog, this.id, this.title, this.type);
    }
}
