package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launcher icon, drawn natively with Canvas: a violet-to-indigo diagonal gradient with a soft
 * white glow, and a tilted memo card carrying a filled block with two lines and three white
 * arcs at its top-right. Coordinates use a 108-unit grid. Also writes PNGs of every density.
 */
final class IconArt {

    private IconArt() {}

    private static final float CORNER_UNITS = 26f;

    /** @param withBackground true for the full icon (squircle/circle clip), false for the
     * foreground layer only; @param circle true = circular clip, false = squircle */
    static void draw(Canvas c, float w, float h, boolean withBackground, boolean circle) {
        float unit = Math.min(w, h) / 108f;
        float cx = w / 2f;
        float cy = h / 2f;

        if (withBackground) {
            Path clip = new Path();
            if (circle) {
                // The circle fits the shorter side.
                clip.addCircle(cx, cy, Math.min(w, h) / 2f, Path.Direction.CW);
            } else {
                // 26 units on a 108 grid; at 192 px that is about 46 px.
                float corner = CORNER_UNITS * unit;
                clip.addRoundRect(new RectF(0, 0, w, h), corner, corner, Path.Direction.CW);
            }
            c.save();
            c.clipPath(clip);

            // background gradient
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{0xFF7C3AED, 0xFF5B4BFF, 0xFF4338CA},
                    null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // soft white glow at the top-left
            p.setShader(new RadialGradient(w * 0.24f, h * 0.16f, w * 0.72f,
                    new int[]{0x33FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // Restoring drops the clip, so the glyph is drawn without the squircle or circle clip.
            c.restore();
        }

        // glyph content — only the foreground layer (ic_fg) is scaled down
        c.save();
        c.translate(cx, cy);
        if (!withBackground) c.scale(0.84f, 0.84f);
        // Order matters: scaling 0.84 after moving to the centre shrinks about the centre, and
        // shifting by 54 units puts grid point (54, 54) there.
        c.translate(-54f * unit, -54f * unit);   // glyph-local origin for 0..108 coordinates
        // From here on all coordinates, offsets and stroke widths are in grid units.
        c.scale(unit, unit);

        Path card = cardPath();
        Path shadow = new Path(card);
        shadow.offset(0f, 2.6f);
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setColor(0x400B1220);
        sp.setMaskFilter(new BlurMaskFilter(3.4f, BlurMaskFilter.Blur.NORMAL));
        c.drawPath(shadow, sp);

        Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the unrotated card's top edge (30) to its bottom edge (88).
        cp.setShader(new LinearGradient(28, 30, 28, 88,
                new int[]{0xFFFFFFFF, 0xFFE9E6FF}, null, Shader.TileMode.CLAMP));
        c.drawPath(card, cp);

        // filled block with two lines
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lp.setColor(0xFF4F46E5);
        c.drawRoundRect(new RectF(37, 53, 63, 71), 4f, 4f, lp);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0x99FFFFFF);
        c.drawRoundRect(new RectF(41, 59, 59, 61.4f), 1.2f, 1.2f, tp);
        c.drawRoundRect(new RectF(41, 64.6f, 59, 67), 1.2f, 1.2f, tp);

        // three fading arcs
        Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setStrokeWidth(3.6f);
        int[] alphas = {0xFF, 0xC8, 0x82};
        float[] radii = {6.6f, 11.0f, 15.4f};
        RectF oval = new RectF();
        for (int i = 0; i < 3; i++) {
            // The alpha goes in the top byte; 0xFF << 24 becomes a negative int, which is still
            // the right ARGB value.
            arc.setColor((alphas[i] << 24) | 0xFFFFFF);
            oval.set(84 - radii[i], 30 - radii[i], 84 + radii[i], 30 + radii[i]);
            // Sweeps from -58° to +60° clockwise from 3 o'clock, so each arc opens toward the
            // right around the shared centre (84, 30).
            c.drawArc(oval, -58f, 118f, false, arc);
        }
        c.restore();
    }

    /** Memo card path in the 108-grid: cut corner at top-right, slightly rotated. */
    private static Path cardPath() {
        Path p = new Path();
        p.moveTo(35f, 30f);
        p.lineTo(58f, 30f);
        p.lineTo(75f, 47f);
        p.lineTo(75f, 78f);
        p.quadTo(75f, 88f, 65f, 88f);
        p.lineTo(35f, 88f);
        p.quadTo(25f, 88f, 25f, 78f);
        p.lineTo(25f, 40f);
        p.quadTo(25f, 30f, 35f, 30f);
        p.close();
        Matrix m = new Matrix();
        // The pivot (50, 59) is the centre of the unrotated card, so the card turns in place; -8°
        // tilts it counterclockwise on screen.
        m.setRotate(-8f, 50f, 59f);
        p.transform(m);
        return p;
    }

    static Bitmap render(int px, boolean circle, boolean foreground) {
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw(c, px, px, !foreground, circle);
        return b;
    }

    /** Writes PNG exports under the app-private external dir files/icons/.
     * Four artifact types: ic_launcher_<dpi>.png (full square 48..192), ic_launcher_512.png,
     * ic_fg_<dpi>.png (foreground layer on transparency, 108-grid scale),
     * ic_launcher_round_<dpi>.png (circular full icon). */
    static void dumpAll(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "icons");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // launcherSizes and dpis are parallel arrays matched by index.
        int[] launcherSizes = {48, 72, 96, 144, 192};
        String[] dpis = {"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        for (int i = 0; i < launcherSizes.length; i++) {
            int ls = launcherSizes[i];
            save(render(ls, false, false), new File(dir, "ic_launcher_" + dpis[i] + ".png"));
            save(render(ls, true, false), new File(dir, "ic_launcher_round_" + dpis[i] + ".png"));
            // Foreground layers use the 108-unit grid against the 48-unit full icon, so each size
            // is scaled by 108/48 = 2.25: 48 px gives 108 px, 192 px gives 432 px.
            save(render(Math.round(ls * 2.25f), false, true),
                    new File(dir, "ic_fg_" + dpis[i] + ".png"));
        }
        save(render(512, false, false), new File(dir, "ic_launcher_512.png"));
        Log.d("yfagent", "图标已生成 -> " + dir);
    }

    private static void save(Bitmap b, File f) {
        try {
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.d("yfagent", "图标写入失败 " + f + " " + e);
        }
    }
}
