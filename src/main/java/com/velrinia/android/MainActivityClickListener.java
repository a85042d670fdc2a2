/*
 * Adapts MainActivity.handleSelectionClick to a View.OnClickListener by keeping the activity,
 * names, spinner, ids, selection set and button. Each click forwards them along with the clicked
 * view.
 */
package com.velrinia.android;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Set;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] names;
    public final Spinner spinner;
    public final long[] ids;
    /**
     * The constructor keeps the caller's set reference, so changes made through
     * handleSelectionClick land in that same set object.
     */
    public final Set selected;
    public final Button button;

    public MainActivityClickListener(MainActivity activity, String[] names, Spinner spinner, long[] ids, Set selected, Button button) {
        this.activity = activity;
        this.names = names;
        this.spinner = spinner;
        this.ids = ids;
        this.selected = selected;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.handleSelectionClick(this.activity, this.names, this.spinner, this.ids, this.selected, this.button, view);
    }
}
