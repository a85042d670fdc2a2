/*
 * Runnable that holds a dialog, an id a title and a type, and calls the
 * static MainActivity.runDismissTask with them when run.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityNotifyRunnable implements Runnable {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long id;
    /**
     * title and type have the same type and are passed in the order title, type, both here and
     * to runDismissTask.
     */
    public final String type;
    public final String title;

    public MainActivityNotifyRunnable(MainActivity activity, AlertDialog dialog, long id, String title, String type) {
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
