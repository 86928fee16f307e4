/*
 * Plots the latest 56 samples, each clamped to 0..1, as a right-aligned line with a gradient fill
 * over three horizontal bands, plus a dot at the newest point. push writes into a ring buffer and
 * requests a redraw, and at maps oldest-first positions onto buffer slots for onDraw. setLive
 * switches a breathing halo that redraws itself every 90 ms while live. push and setLive call
 * invalidate, so they belong on the UI thread.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** 脉冲折线（自绘）—— 最近 56 个采样的曲线 + 末点 live halo。 */
class Pulse extends View {
    /**
     * Ring buffer: head is the next slot to write, filled counts stored samples up to 56.
     */
    private final float[] data = new float[56];
    private int head = 0, filled = 0;
    private boolean live = false;
    /**
     * Start time for the breathing phase, reset whenever live changes.
     */
    private long t0 = System.currentTimeMillis();

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path area = new Path();
    private LinearGradient grad;
    /**
     * -1 forces the gradient to be built on the first draw; after that it is rebuilt only when the
     * size changes.
     */
    private int gradW = -1, gradH = -1;

    Pulse(Context ctx) {
        super(ctx);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.fdp(ctx, 2.2f));
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(0xFFFF5A1F);
        fill.setStyle(Paint.Style.FILL);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(Math.max(1f, Ui.fdp(ctx, 0.7f)));
        grid.setColor(0x14000000);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(0xFFFF5A1F);
        glow.setStyle(Paint.Style.FILL);
        glow.setColor(0x33FF5A1F);
    }

    void push(float v) {
        data[head] = Math.max(0f, Math.min(1f, v));
        // Once the buffer is full, each push overwrites the oldest sample.
        head = (head + 1) % data.length;
        if (filled < data.length) filled++;
        invalidate();
    }

    void setLive(boolean on) {
        if (live == on) return;
        live = on;
        t0 = System.currentTimeMillis();
        invalidate();
    }

    private float at(int i) {   // i ∈ [0, filled)，0=最旧
        // Adding twice the length keeps the modulo non-negative: with head 3, filled 56 and i 0,
        // (3 - 56 + 0 + 112) % 56 = 3, the oldest slot.
        int idx = (head - filled + i + data.length * 2) % data.length;
        return data[idx];
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float padT = Ui.fdp(getContext(), 3f), padB = h - Ui.fdp(getContext(), 3f);
        float hh = padB - padT;

        // 网格
        int bands = 3;
        for (int i = 0; i <= bands; i++) {
            float y = padT + hh * i / bands;
            c.drawLine(0, y, w, y, grid);
        }
        // At least two points are needed for a line, but the grid is still drawn.
        if (filled < 2) return;

        path.reset(); area.reset();
        // 55 gaps span the whole width, so a full buffer reaches from x 0 to w. With 10 samples,
        // x0 = w - 9 * xStep.
        float xStep = w / (float)(data.length - 1);
        float x0 = w - xStep * (filled - 1); // 右对齐，未满时左侧留白
        for (int i = 0; i < filled; i++) {
            float x = x0 + i * xStep;
            // A value of 1 maps to padT and 0 maps to padB.
            float y = padB - at(i) * hh;
            if (i == 0) { path.moveTo(x, y); area.moveTo(x, padB); area.lineTo(x, y); }
            else { path.lineTo(x, y); area.lineTo(x, y); }
        }
        // Drops to the baseline under the last point; close then returns along the baseline to the
        // first point.
        area.lineTo(x0 + xStep * (filled - 1), padB);
        area.close();

        if (grad == null || gradW != w || gradH != h) {
            grad = new LinearGradient(0, padT, 0, padB,
                    new int[]{0x40FF5A1F, 0x08FF5A1F}, null, Shader.TileMode.CLAMP);
            gradW = w; gradH = h;
        }
        fill.setShader(grad);
        c.drawPath(area, fill);
        fill.setShader(null);
        c.drawPath(path, line);

        // 末点 halo（live 时呼吸扩散）
        float lx = x0 + xStep * (filled - 1);
        float ly = padB - hh * at(filled - 1);
        float base = Ui.fdp(getContext(), live ? 7f : 4.5f);
        long t = System.currentTimeMillis() - t0;
        // While live, breath swings between 0.10 and 1.0 with a period of about 880 ms, so the
        // alpha runs from 7 to 71. When not live it stays at 0.35, which gives an alpha of 24.
        float breath = live ? (float) (Math.sin(t / 140.0) * 0.45f + 0.55f) : 0.35f;
        glow.setAlpha((int)(breath * 71.4f));
        c.drawCircle(lx, ly, base * (live ? 2.4f : 1.6f), glow);
        c.drawCircle(lx, ly, base * 0.6f, dot);
        // A new frame is scheduled only while live, so after setLive(false) the animation stops on
        // the next draw.
        if (live) postInvalidateDelayed(90);
    }
}
