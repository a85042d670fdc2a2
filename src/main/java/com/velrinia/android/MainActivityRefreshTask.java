/*
 * Wraps MainActivity.refreshSelection as a Runnable by capturing the activity, layout, text field,
 * item list, two sets and label at construction. Every run forwards those same references.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityRefreshTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final EditText text;
    /**
     * Raw collection types are stored by reference, so contents added elsewhere before the task
     * runs are what refreshSelection sees.
     */
    public final ArrayList items;
    public final HashSet excluded;
    public final HashSet selected;
    public final TextView label;

    public MainActivityRefreshTask(MainActivity activity, LinearLayout layout, EditText text, ArrayList items, HashSet excluded, HashSet selected, TextView label) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.items = items;
        this.excluded = excluded;
        this.selected = selected;
        this.label = label;
    }

    @Override
    public final void run() {
        MainActivity.refreshSelection(this.activity, this.layout, this.text, this.items, this.selected, this.excluded, this.label);
    }
}
