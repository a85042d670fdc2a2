/*
 * Click listener that stores six values at construction and, on each click, passes them to
 * MainActivity.handleSelectionClick. The names and ids arrays and the set are held by reference, so
 * changes the creator makes to them later are seen.
 */
package com.velrinia.android;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Set;

public final class MainActivityWorkspaceClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final String[] names;

    public final Spinner spinner;

    public final long[] ids;

    public final Set selected;

    public final Button button;

    public MainActivityWorkspaceClickListener(final MainActivity activity, final String[] names, final Spinner spinner, final long[] ids, final Set selected, final Button button) {
        this.activity = activity;
        this.names = names;
        this.spinner = spinner;
        this.ids = ids;
        this.selected = selected;
        this.button = button;
    }

    @Override
    public final void onClick(final View view) {
        // The clicked view is passed last, after the six stored values.
        MainActivity.handleSelectionClick(activity, names, spinner, ids, selected, button, view);
    }
}
