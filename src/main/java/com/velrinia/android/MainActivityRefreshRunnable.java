/*
 * Runnable that holds the activity, a layout, an edit text, a list, two sets and a text view. When
 * run, it passes them unchanged to the static MainActivity.refreshSelection, so the refresh
 * happens on whichever thread executes or receives this runnable.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityRefreshRunnable implements Runnable {

    public final MainActivity activity;

    public final LinearLayout layout;
    public final ArrayList list;
    /**
     * selected and excluded have the same type, so only their order in the constructor tells them
     * apart; swapping the arguments would swap their roles in refreshSelection.
     */
    public final HashSet selected;
    public final HashSet excluded;

    public final EditText text;

    public final TextView view;

    public MainActivityRefreshRunnable(MainActivity activity, LinearLayout layout, EditText text, ArrayList list, HashSet selected, HashSet excluded, TextView view) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.list = list;
        this.selected = selected;
        this.excluded = excluded;
        this.view = view;
    }

    @Override
    public final void run() {
        MainActivity.refreshSelection(this.activity, this.layout, this.text, this.list, this.selected, this.excluded, this.view);
    }
}
