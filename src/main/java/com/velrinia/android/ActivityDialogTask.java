/*
 * Bundles a MainActivity with its layout, text field, JSON array, id and dialog so that a later
 * run() hands them unchanged to MainActivity.updateDialog, letting that static call be posted as
 * a Runnable.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

final class ActivityDialogTask implements Runnable {
	private final MainActivity activity;
	private final LinearLayout layout;
	private final EditText text;
	private final JSONArray array;
	private final long id;
	private final AlertDialog dialog;

	ActivityDialogTask(MainActivity activity, LinearLayout layout, EditText text, JSONArray array, long id, AlertDialog dialog) {
		this.activity = activity;
		this.layout = layout;
		this.text = text;
		this.array = array;
		this.id = id;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		MainActivity.updateDialog(activity, layout, text, array, id, dialog);
	}
}
