/*
 * Holds a MainActivity with its layout, text field, item list, two hash sets and text view, and
 * passes them unchanged to MainActivity.refreshSelection when run, so that call can be posted as a
 * Runnable.
 */
package com.velrinia.android;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

final class ActivityListTask implements Runnable {
	private final MainActivity activity;
	private final LinearLayout layout;
	private final EditText text;
	/**
	 * The list and sets are kept by reference, so changes made before run() executes are what
	 * refreshSelection sees.
	 */
	private final ArrayList items;
	private final HashSet selected;
	private final HashSet excluded;
	private final TextView view;

	ActivityListTask(MainActivity activity, LinearLayout layout, EditText text, ArrayList items,
	                 HashSet selected, HashSet excluded, TextView view) {
		this.activity = activity;
		this.layout = layout;
		this.text = text;
		this.items = items;
		this.selected = selected;
		this.excluded = excluded;
		this.view = view;
	}

	@Override
	public void run() {
		MainActivity.refreshSelection(activity, layout, text, items, selected, excluded, view);
	}
}
