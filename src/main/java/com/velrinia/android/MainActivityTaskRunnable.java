/*
 * Captures the MainActivity instance with a layout, a text input, a list, two hash sets and a
 * selected text view. When run, it hands all of them to a static MainActivity method.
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
  public final HashSet set;
  public final HashSet savedByServer;
  public final TextView selectedView;

  public MainActivityTaskRunnable(MainActivity activity, LinearLayout layout, EditText input, ArrayList list, HashSet set, HashSet savedByServer, TextView selectedView) {
    this.activity = activity;
    this.layout = layout;
    this.input = input;
    this.list = list;
    this.set = set;
    this.savedByServer = savedByServer;
    this.selectedView = selectedView;
  }

  @Override
  public final void run() {
    // Arguments go in constructor order. The handler gets the same collection references, so any
    // changes it makes are visible to other holders.
    MainActivity.$r8$lambda$yrXmoeLsnRsd7eiFxNGapGZxF2k(activity, layout, input, list, set, savedByServer, selectedView);
  }
}
