/*
 * Runnable that holds a dialog, an id and two strings, and calls the static
 * MainActivity.notifyDialog with them when run.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityNotifyRunnable implements Runnable {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long id;
    /**
     * other and value have the same type and are passed in the order value, other, both here and
     * to notifyDialog.
     */
    public final String other;
    public final String value;

    public MainActivityNotifyRunnable(MainActivity mainActivity, AlertDialog alertDialog, long id, String value, String other) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.id = id;
        this.value = value;
        this.other = other;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.notifyDialog(this.activity, this.dialog, this.id, this.value, this.other);
    }
}
