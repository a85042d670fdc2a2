/*
 * Runnable holding an activity, a dialog, a numeric id and two strings. When run, it passes them
 * in constructor order to a static MainActivity method, so the two strings must not be swapped
 * when it is built.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityRunnable53 implements Runnable {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long id;

    public final String first;

    public final String second;

    public MainActivityRunnable53(final MainActivity activity, final AlertDialog dialog, final long id, final String first, final String second) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$g72_nOJg79HBWLcnv4X8RAXZYOY(activity, dialog, id, first, second);
    }
}
