/*
 * Runnable bundling an activity, a layout, a text field, a list, two hash sets and a text view.
 * When run, it hands all seven to a static MainActivity method.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityRunnable79 implements Runnable {
    public final MainActivity activity;

    public final LinearLayout layout;

    public final EditText text;

    public final ArrayList list;

    public final HashSet firstSet;

    public final HashSet secondSet;

    public final TextView view;

    public MainActivityRunnable79(final MainActivity activity, final LinearLayout layout, final EditText text, final ArrayList list, final HashSet firstSet, final HashSet secondSet, final TextView view) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.list = list;
        this.firstSet = firstSet;
        this.secondSet = secondSet;
        this.view = view;
    }

    @Override
    public final void run() {
        // firstSet and secondSet have the same type, so swapping them still compiles. Their
        // position in this call is the only thing that ties each one to its parameter.
        MainActivity.$r8$lambda$Hx8HSQUucK3LDgdnTTg5nBME__Y(activity, layout, text, list, firstSet, secondSet, view);
    }
}
