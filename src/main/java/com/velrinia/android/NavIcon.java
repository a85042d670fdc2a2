/*
 * Draws one of a fixed set of outline icons, chosen by a kind string, on a 48×48 design grid that
 * is scaled to fit the view and centered in it. The constructor fixes the kind and color and makes
 * the view clickable and focusable. onDraw restyles the shared Paint on every pass, picks the
 * shapes through a switch, and draws a plus sign for any unmatched kind.
 */
package com.velrinia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Single-stroke navigation glyphs drawn on a 48-unit grid in the given color. */
public class NavIcon extends View {
    final String kind;
    final int color;
    /**
     * This Paint is reused across draws, so its style is set again at the start of each onDraw;
     * the "more" case switches it to FILL.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public NavIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The scale uses the shorter side so the grid always fits. For example, a 96×72 view gives
        // s = 72/48 = 1.5, and the grid spans 72×72 pixels.
        float s = Math.min(getWidth(), getHeight()) / 48f;
        // Paired with the restore at the end so that the translate and scale do not carry into
        // later drawing on this canvas.
        canvas.save();
        // This centers the grid in the longer dimension. For the 96×72 example, x is shifted by
        // (96 − 72) / 2 = 12 and y by 0.
        canvas.translate((getWidth() - 48 * s) / 2f, (getHeight() - 48 * s) / 2f);
        canvas.scale(s, s);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units and is scaled with the canvas, so at s = 1.5 strokes are 2.7
        // pixels wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A single Path serves whichever case runs; "attach" resets it before drawing a second
        // stroke.
        Path p = new Path();
        // A switch on a String throws NullPointerException when kind is null, so kind must be
        // non-null.
        switch (kind) {
            case "chat":
                canvas.drawRoundRect(13, 13, 35, 31, 7, 7, paint);
                p.moveTo(16, 29); p.lineTo(13, 36); p.lineTo(23, 31); canvas.drawPath(p, paint);
                canvas.drawLine(18, 20, 30, 20, paint);
                canvas.drawLine(18, 25, 27, 25, paint);
                break;
            case "group":
                canvas.drawCircle(18, 18, 5, paint);
                canvas.drawCircle(31, 20, 4, paint);
                // The start angles near 185° with sweeps of about 165° keep only the upper curve
                // of each oval, which forms a shoulder line under each head.
                canvas.drawArc(8, 25, 29, 42, 185, 168, false, paint);
                canvas.drawArc(25, 27, 41, 40, 185, 165, false, paint);
                break;
            case "search":
                canvas.drawCircle(22, 21, 8, paint);
                canvas.drawLine(28, 27, 35, 34, paint);
                break;
            case "send":
                // A closed arrowhead with its inner notch at (17,24); the line drawn next starts
                // from that notch.
                p.moveTo(13, 13); p.lineTo(37, 24); p.lineTo(13, 35); p.lineTo(17, 24); p.close();
                canvas.drawPath(p, paint);
                canvas.drawLine(17, 24, 30, 24, paint);
                break;
            case "camera":
                canvas.drawRoundRect(10, 17, 38, 36, 4, 4, paint);
                canvas.drawRect(18, 13, 28, 17, paint);
                canvas.drawCircle(24, 26, 6, paint);
                break;
            case "attach":
                p.moveTo(20, 30); p.lineTo(29, 21); p.cubicTo(34, 16, 29, 10, 24, 15);
                p.lineTo(14, 25); p.cubicTo(6, 34, 18, 43, 25, 36); p.lineTo(35, 26);
                canvas.drawPath(p, paint);
                // Without reset, drawing the path again would redraw the outer curve along with
                // this inner segment.
                p.reset(); p.moveTo(19, 30); p.lineTo(28, 21); canvas.drawPath(p, paint);
                break;
            case "video":
                canvas.drawRoundRect(12, 16, 28, 32, 3, 3, paint);
                p.moveTo(28, 21); p.lineTo(36, 16); p.lineTo(36, 32); p.lineTo(28, 27);
                canvas.drawPath(p, paint);
                break;
            case "call":
                p.moveTo(17, 12); p.lineTo(22, 19); p.lineTo(18, 23);
                p.cubicTo(20, 27, 23, 30, 27, 31); p.lineTo(30, 27); p.lineTo(37, 31);
                p.lineTo(35, 36); p.cubicTo(24, 40, 8, 22, 13, 15); p.close();
                canvas.drawPath(p, paint);
                break;
            case "more":
                // The dots are filled, unlike every other glyph; STROKE comes back at the next
                // onDraw.
                paint.setStyle(Paint.Style.FILL); for (int y : new int[]{15, 24, 33}) canvas.drawCircle(24, y, 1.8f, paint); break;
            case "star":
                // Ten points are placed 36° apart, starting at −90° (straight up), with radius
                // alternating 14 and 6. i=0 gives (24,10); i=1 at −54° with r=6 gives about
                // (27.5,19.1).
                for (int i = 0; i < 10; i++) { double a = Math.toRadians(-90 + i * 36); float r = i % 2 == 0 ? 14 : 6; float x = 24 + (float) Math.cos(a) * r, y = 24 + (float) Math.sin(a) * r; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } p.close(); canvas.drawPath(p, paint); break;
            case "back":
                p.moveTo(28, 15); p.lineTo(19, 24); p.lineTo(28, 33); canvas.drawPath(p, paint); break;
            case "calendar":
                canvas.drawRoundRect(12, 14, 36, 37, 4, 4, paint); canvas.drawLine(12, 21, 36, 21, paint); canvas.drawLine(18, 10, 18, 17, paint); canvas.drawLine(30, 10, 30, 17, paint); canvas.drawLine(18, 27, 22, 27, paint); canvas.drawLine(27, 27, 31, 27, paint); canvas.drawLine(18, 32, 22, 32, paint); break;
            case "keypad":
                // A 3×3 grid of small circles at 16, 24 and 32 on each axis, drawn with the stroke
                // style.
                for (int y : new int[]{16, 24, 32}) for (int x : new int[]{16, 24, 32}) canvas.drawCircle(x, y, 1.8f, paint); break;
            case "sapa":
                canvas.drawCircle(24, 24, 12, paint); canvas.drawCircle(24, 24, 7, paint); canvas.drawCircle(24, 24, 2, paint); break;
            case "profile":
                canvas.drawCircle(24, 18, 6, paint); canvas.drawArc(13, 25, 35, 43, 190, 160, false, paint); break;
            default:
                // Fallback for any unrecognized kind.
                canvas.drawLine(14, 24, 34, 24, paint); canvas.drawLine(24, 14, 24, 34, paint); break;
        }
        canvas.restore();
    }
}
