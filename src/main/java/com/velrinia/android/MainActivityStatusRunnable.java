/*
 * Defers a call to a static MainActivity method with an activity, a dialog, an id and two strings
 * fixed at construction; running it again repeats the same call.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityStatusRunnable implements Runnable {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long id;

    public final String first;

    public final String second;

    public MainActivityStatusRunnable(MainActivity activity, AlertDialog dialog, long id, String first, String second) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$LDDqHmN5jRvWDvhGwnot8N800Rg(this.activity, this.dialog, this.id, this.first, this.second);
    }
}
