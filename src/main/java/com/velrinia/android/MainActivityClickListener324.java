/*
 * Click listener that stores six values at construction and, on each click, passes them to a
 * static MainActivity method. The names and ids arrays and the set are held by reference, so
 * changes the creator makes to them later are seen.
 */
package com.velrinia.android;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Set;

public final class MainActivityClickListener324 implements View.OnClickListener {
    public final MainActivity activity;

    public final String[] names;

    public final Spinner spinner;

    public final long[] ids;

    public final Set set;

    public final Button button;

    public MainActivityClickListener324(final MainActivity activity, final String[] names, final Spinner spinner, final long[] ids, final Set set, final Button button) {
        this.activity = activity;
        this.names = names;
        this.spinner = spinner;
        this.ids = ids;
        this.set = set;
        this.button = button;
    }

    @Override
    public final void onClick(final View view) {
        // The clicked view is passed last, after the six stored values.
        MainActivity.$r8$lambda$OD4GXv6rcMcVNRA3D0kqN8YM6MU(activity, names, spinner, ids, set, button, view);
    }
}
