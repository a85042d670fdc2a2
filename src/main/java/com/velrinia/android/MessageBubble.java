/*
 * Narrows the width limit its parent offers before LinearLayout measures the children; height is
 * passed through unchanged.
 */
package com.velrinia.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Message bubble whose width is capped at 90% of the screen or 620dp, whichever is smaller. */
public final class MessageBubble extends LinearLayout {
  public MessageBubble(Context c) { super(c); }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    var m = getResources().getDisplayMetrics();
    int cap = Math.min((int)(m.widthPixels * 0.90f), (int)(620f * m.density));
    int w = Math.min(cap, View.MeasureSpec.getSize(widthSpec));
    // Example: a 1080 px screen at density 2.75 gives min(972, 1705) = 972. AT_MOST still lets the
    // bubble shrink to fit its content.
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), heightSpec);
  }
}
