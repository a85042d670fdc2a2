/*
 * Runnable holding an activity, a dialog, a room id, its title and its type. When run, it passes
 * them in constructor order to MainActivity.runDismissTask, so the two strings must not be
 * swapped when it is built.
 */
package com.velrinia.android;

import android.app.AlertDialog;

public final class MainActivityOpenRoomRunnable implements Runnable {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long id;

    public final String title;

    public final String type;

    public MainActivityOpenRoomRunnable(final MainActivity activity, final AlertDialog dialog, final long id, final String title, final String type) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.title = title;
        this.type = type;
    }

    @Override
    public final void run() {
        MainActivity.runDismissTask(activity, dialog, id, title, type);
    }
}
