/*
 * Click listener that holds the activity, a spinner, a button, a names array, an ids array and a
 * set. Each click forwards all of them, plus the clicked view, to the static
 * MainActivity.handleSelectionClick.
 */
package com.velrinia.android;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Set;

public final class MainActivityOnClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final Button button;
    public final long[] ids;
    public final String[] names;
    /**
     * A raw Set, so its element type is not checked here. The listener keeps the caller's set
     * object, so changes the handler makes are seen by its creator.
     */
    public final Set selected;

    public final Spinner spinner;

    public MainActivityOnClickListener(MainActivity activity, String[] names, Spinner spinner, long[] ids, Set selected, Button button) {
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
