/*
 * Captures the MainActivity instance with a layout, a text input, a list, two hash sets and a
 * selected text view. When run, it hands all of them to MainActivity.refreshSelection.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActivityTaskRunnable implements Runnable {
  public final MainActivity activity;

  public final LinearLayout layout;
  public final EditText input;
  public final ArrayList list;
  public final HashSet selected;
  public final HashSet excluded;
  public final TextView selectedView;

  public MainActivityTaskRunnable(MainActivity activity, LinearLayout layout, EditText input, ArrayList list, HashSet selected, HashSet excluded, TextView selectedView) {
    this.activity = activity;
    this.layout = layout;
    this.input = input;
    this.list = list;
    this.selected = selected;
    this.excluded = excluded;
    this.selectedView = selectedView;
  }

  @Override
  public final void run() {
    // Arguments go in constructor order. The handler gets the same collection references, so any
    // changes it makes are visible to other holders.
    MainActivity.refreshSelection(activity, layout, input, list, selected, excluded, selectedView);
  }
}
