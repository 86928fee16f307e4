/*
 * Draws a fixed 1080×1620 image that compares the current and the new monthly price and data,
 * saves it as a PNG in the cache directory and returns that file. make paints a header with the
 * yearly saving, then two cards through card, then footer lines. One Paint is shared by every
 * step, so each block sets its own color, typeface and size before drawing, and card leaves the
 * paint bold at size 56 for the caller to overwrite.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 话费对比海报：把现在和换卡后的月费/流量画成一张图，存到缓存目录。
 */
final class Poster {
    private Poster() {}

    /**
     * The headline saving is (curPrice - newPrice) * 12, so 59 and 29 give 360. The File is
     * returned even when writing throws, so callers cannot assume it exists or is complete.
     */
    static File make(Context ctx, int curPrice, int curGb, int newPrice, int newGb) {
        final int W = 1080, H = 1620;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        c.drawColor(0xFFF6F7FB);

        // 顶部渐变带
        p.setShader(new LinearGradient(0, 0, W, 620,
                0xFF5B4BFF, 0xFF8B7BFF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, 620, p);
        // Without clearing the shader, later text and fills would keep painting the gradient and
        // ignore setColor.
        p.setShader(null);

        p.setColor(0xE6FFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(46f);
        c.drawText("话费账，我帮你算了一下", 80, 150, p);

        p.setColor(0xFFFFFFFF);
        String big = "一年省 " + (curPrice - newPrice) * 12 + " 元";
        p.setTextSize(150f);
        float w = p.measureText(big);
        // Shrinks the headline so it fits in 920 px, leaving an 80 px margin on each side: a width
        // of 1150 at size 150 becomes 150 * 920 / 1150 = 120.
        if (w > 920) p.setTextSize(150f * 920f / w);
        c.drawText(big, 80, 372, p);

        p.setColor(0xCCFFFFFF);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(40f);
        c.drawText("（" + curPrice + " → " + newPrice + " 元/月，按十二个月算）", 84, 440, p);

        // 数据卡
        card(c, p, 80, 720, 440, 400, "现在", curPrice, curGb, 0xFFEFEFF6, 0xFF8A8AA3);
        // The cards sit side by side at x 80–520 and 560–1000, with a 40 px gap, spanning y
        // 720–1120.
        card(c, p, 560, 720, 440, 400, "换这个", newPrice, newGb, 0xFFEDEBFF, 0xFF5B4BFF);

        // 底部文案
        p.setColor(0xFF2B2B3C);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(46f);
        c.drawText("不用换号，卡寄到家", 80, 1250, p);
        c.drawText("自己拍身份证激活，十分钟", 80, 1320, p);

        p.setColor(0xFF8A8AA3);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(36f);
        c.drawText("套餐资费以运营商政策为准，到期按实际续约", 80, 1430, p);
        c.drawText("这张图是我自己算的，不是运营商广告", 80, 1486, p);

        p.setColor(0xFF5B4BFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(38f);
        c.drawText("想算你自己的，来找我报个数就行", 80, 1560, p);

        // The file name is fixed, so each call overwrites the previous poster.
        File out = new File(ctx.getCacheDir(), "话费对比.png");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception ignored) {}
        // Recycling comes after compress because the bitmap's pixels cannot be used once it is
        // recycled.
        bmp.recycle();
        return out;
    }

    /**
     * Fills a rounded box, then draws the label, the price in large bold digits with the unit just
     * after it, and the data amount. It reuses the caller's Paint and changes its color, typeface
     * and size.
     */
    private static void card(Canvas c, Paint p, float x, float y, float w, float h,
                             String label, int price, int gb, int bg, int fg) {
        p.setColor(bg);
        c.drawRoundRect(new RectF(x, y, x + w, y + h), 36, 36, p);
        p.setColor(fg);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(38f);
        c.drawText(label, x + 44, y + 86, p);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(120f);
        String s = String.valueOf(price);
        c.drawText(s, x + 44, y + 232, p);
        // The price is measured while the size is still 120, so the unit starts 10 px after the
        // last digit of the price.
        float sw = p.measureText(s);
        p.setTextSize(36f);
        p.setTypeface(Typeface.DEFAULT);
        c.drawText("元/月", x + 44 + sw + 10, y + 232, p);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(56f);
        c.drawText(gb + " G", x + 44, y + 330, p);
    }
}
