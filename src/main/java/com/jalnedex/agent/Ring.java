/*
 * Progress ring: a full circular track with an arc over it that starts at 12 o'clock and sweeps by
 * a negative angle, which on the Android canvas runs counterclockwise. setProgress clamps the
 * value to 0..1 and redraws.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 环形进度（从 12 点方向逆时针绘制）。 */
final class Ring extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress = 0f;

    Ring(Context ctx, int trackColor, int barColor, float strokeDp) {
        super(ctx);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(Ui.fdp(ctx, strokeDp));
        track.setColor(trackColor); track.setStrokeCap(Paint.Cap.ROUND);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(Ui.fdp(ctx, strokeDp));
        bar.setColor(barColor); bar.setStrokeCap(Paint.Cap.ROUND);
    }
    void setProgress(float p) { progress = Math.max(0f, Math.min(1f, p)); invalidate(); }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Insetting by half the stroke plus 1 dp keeps the stroke and its round caps inside the
        // view bounds.
        float inset = track.getStrokeWidth() / 2f + Ui.fdp(getContext(), 1f);
        oval.set(inset, inset, w - inset, h - inset);
        c.drawArc(oval, -90, 360, false, track);
        // Skipped when progress is near zero. At 0.25 the sweep is -90, which ends at 9 o'clock.
        if (progress > 0.001f) c.drawArc(oval, -90, progress * -360f, false, bar);
    }
}
