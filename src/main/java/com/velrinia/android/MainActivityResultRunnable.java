/*
 * Bundles a JSON array of items, a contact id, a dialog, a layout and an input field with the
 * MainActivity instance. When run, it passes them to MainActivity.updateDialog.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class MainActivityResultRunnable implements Runnable {
  public final MainActivity activity;

  public final LinearLayout layout;
  public final EditText input;
  public final JSONArray items;
  public final long myContact;
  public final AlertDialog dialog;

  public MainActivityResultRunnable(MainActivity activity, LinearLayout layout, EditText input, JSONArray items, long myContact, AlertDialog dialog) {
    this.activity = activity;
    this.layout = layout;
    this.input = input;
    this.items = items;
    this.myContact = myContact;
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    // Nothing is computed here. Which thread this runs on depends on whoever posts the runnable.
    MainActivity.updateDialog(activity, layout, input, items, myContact, dialog);
  }
}
