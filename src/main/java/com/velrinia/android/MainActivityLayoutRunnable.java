/*
 * Packages a call to MainActivity.refreshSelection as a Runnable so it can be handed to anything
 * that executes Runnables; the seven references captured by the constructor are forwarded
 * unchanged each time run is invoked.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityLayoutRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final EditText input;
    public final ArrayList items;
    public final HashSet excluded;
    public final HashSet selected;
    public final TextView label;

    public MainActivityLayoutRunnable(MainActivity activity,
                                      LinearLayout layout,
                                      EditText input,
                                      ArrayList items,
                                      HashSet excluded,
                                      HashSet selected,
                                      TextView label) {
        this.activity = activity;
        this.layout = layout;
        this.input = input;
        this.items = items;
        this.excluded = excluded;
        this.selected = selected;
        this.label = label;
    }

    @Override
    public final void run() {
        MainActivity.refreshSelection(activity, layout, input, items, selected, excluded, label);
    }
}
