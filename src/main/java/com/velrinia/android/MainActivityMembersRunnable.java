/*
 * Runnable bundling an activity, a layout, a text field, a list, two hash sets and a text view.
 * When run, it hands all seven to MainActivity.refreshSelection.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityMembersRunnable implements Runnable {
    public final MainActivity activity;

    public final LinearLayout layout;

    public final EditText text;

    public final ArrayList list;

    public final HashSet selected;

    public final HashSet excluded;

    public final TextView view;

    public MainActivityMembersRunnable(final MainActivity activity, final LinearLayout layout, final EditText text, final ArrayList list, final HashSet selected, final HashSet excluded, final TextView view) {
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
        // selected and excluded have the same type, so swapping them still compiles. Their
        // position in this call is the only thing that ties each one to its parameter.
        MainActivity.refreshSelection(activity, layout, text, list, selected, excluded, view);
    }
}
