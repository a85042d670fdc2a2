/*
 * Stores seven values when it is built and, each time it runs, passes them unchanged to
 * MainActivity.refreshSelection. Work can be handed off as a plain Runnable this way and still act on the
 * same activity, views and collections later.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final EditText input;
    public final ArrayList list;
    public final HashSet selected;
    public final HashSet excluded;
    public final TextView view;

    /**
     * Only references are stored, so the list and both sets stay shared with the caller, and any
     * change made on either side shows up on the other.
     */
    public MainActivityRunnable(MainActivity activity, LinearLayout layout, EditText input, ArrayList list, HashSet selected, HashSet excluded, TextView view) {
        this.activity = activity;
        this.layout = layout;
        this.input = input;
        this.list = list;
        this.selected = selected;
        this.excluded = excluded;
        this.view = view;
    }

    @Override
    public final void run() {
        // Arguments go in constructor order, which must match the parameter order of
        // refreshSelection.
        MainActivity.refreshSelection(
            this.activity, this.layout, this.input, this.list, this.selected, this.excluded, this.view
        );
    }
}
