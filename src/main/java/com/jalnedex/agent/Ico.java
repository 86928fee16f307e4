/*
 * Provides small line icons: twenty-four integer ids, each paired with an ARGB color and a vector
 * outline drawn in a 24x24 unit box. forText picks an id by scanning a string for keywords, path
 * turns an id into a Path, and tileTone wraps that path in a custom View that paints a light
 * rounded square and strokes the scaled outline centered on it. color looks up an id's color by
 * wrapping around the table. The class holds no mutable state, and each call to path or tileTone
 * builds new objects.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 极简线条图标：24 个 24x24 视口路径 + 24 色。
 */
final class Ico {
    /**
     * These ids are both indexes into COLORS and the case labels in path, so an id's position
     * fixes its color and its shape together.
     */
    static final int CARD = 0, WALLET = 1, CHAT = 2, CHART = 3, USERS = 4, PERSON = 5, BOOK = 6,
            IMAGE = 7, SHARE = 8, CLOCK = 9, CHECK = 10, FLOW = 11, SPARK = 12, TOOL = 13,
            TAG = 14, PIN = 15, PHONE = 16, VIDEO = 17, GIFT = 18, SHIELD = 19, ARROW = 20,
            FIRE = 21, STORE = 22, SEND = 23;

    /** ARGB values, one per icon id in the same order. */
    private static final int[] COLORS = {
        0xFF3B82F6, 0xFF8B5CF6, 0xFF10B981, 0xFFF59E0B, 0xFFEC4899, 0xFF06B6D4,
        0xFF6366F1, 0xFF0EA5E9, 0xFF14B8A6, 0xFFF97316, 0xFFD946EF, 0xFF22C55E,
        0xFF4F46E5, 0xFF7C3AED, 0xFF0D9488, 0xFFEA580C, 0xFFDB2777, 0xFF0891B2,
        0xFF5B5BD6, 0xFF9333EA, 0xFF059669, 0xFFD97706, 0xFFBE185D, 0xFF0E7490
    };

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Ico() {}

    /**
     * The modulo wraps ids past the table: idx 25 gives 25 % 24 = 1, the second color. Java's %
     * keeps the sign, so a negative idx yields a negative index and throws
     * ArrayIndexOutOfBoundsException.
     */
    static int color(int idx) { return COLORS[idx % COLORS.length]; }

    /** 按关键词匹配图标 */
    static int forText(String t) {
        // Rules are tried top to bottom and the first matching rule returns, so order decides
        // ties: "套餐对比图" contains no keyword from the earlier rules, hits 对比 at the IMAGE rule and
        // never reaches the CARD rule further down.
        if (t == null) return SPARK;
        if (has(t, "麻烦", "步骤多", "太繁")) return TOOL;
        if (has(t, "够用", "省钱", "多少钱", "贵", "便宜", "划算", "佣金")) return WALLET;
        if (has(t, "骗", "靠谱", "安全", "实名", "身份证", "隐私", "黑名单")) return SHIELD;
        if (has(t, "退单", "退货", "退款", "退了", "能退")) return ARROW;
        if (has(t, "信号", "网速", "没网", "慢", "限速", "覆盖", "换号", "老号", "号用了", "不换号")) return PHONE;
        if (has(t, "快递", "物流", "发货", "签收", "寄")) return SEND;
        if (has(t, "激活", "审核", "开卡", "首充", "到账", "生效")) return CHECK;
        if (has(t, "多久", "几天", "到期", "有效期", "什么时候")) return CLOCK;
        if (has(t, "心态", "不敢", "怕", "丢人", "崩")) return FIRE;
        if (has(t, "送礼", "礼品", "小礼物")) return GIFT;
        if (has(t, "视频", "拍", "剪", "直播", "抖音", "快手")) return VIDEO;
        // The single character 图 matches any text containing it, so this rule claims many phrases
        // before later, broader rules such as CARD or CHAT are consulted.
        if (has(t, "小红书", "图文", "笔记", "海报", "图", "对比")) return IMAGE;
        if (has(t, "地推", "同城", "街", "跑")) return PIN;
        if (has(t, "闲鱼", "挂个", "商品", "代办")) return TAG;
        if (has(t, "群", "贴吧", "论坛", "问答")) return CHAT;
        if (has(t, "算", "账", "佣金", "提现", "钱", "价", "收入", "省钱")) return WALLET;
        if (has(t, "交付", "步骤", "流程", "下单", "激活", "七步")) return FLOW;
        if (has(t, "代理", "团队", "找人", "招", "帮你卖", "裂变", "下线")) return USERS;
        // Because general question words are tested only later, "怎么问客户" stops here at 客户 and gets
        // PERSON, not CHAT.
        if (has(t, "客户", "回访", "本子", "记个", "熟人")) return PERSON;
        if (has(t, "学院", "课", "学", "训练", "必读")) return BOOK;
        if (has(t, "问", "答", "话术", "怎么说", "开口", "异议")) return CHAT;
        if (has(t, "分享", "发", "引流", "朋友圈")) return SHARE;
        if (has(t, "卡", "套餐", "流量", "SIM")) return CARD;
        if (has(t, "今天", "清单", "三件事", "打卡", "待办")) return CHECK;
        if (has(t, "数据", "战绩", "统计", "月入", "多远")) return CHART;
        if (has(t, "提醒", "时间", "多久", "几天", "日历")) return CLOCK;
        if (has(t, "店", "门店", "驿站", "铺")) return STORE;
        if (has(t, "证", "防", "别", "坑", "风险")) return SHIELD;
        if (has(t, "复制", "成稿", "模板", "文案")) return SEND;
        if (has(t, "工具", "设置", "后台")) return TOOL;
        // Text that matches none of the rules, including an empty string, ends here with the same
        // icon used for null.
        return SPARK;
    }

    /**
     * Matching is plain substring containment with no case folding or word boundaries, and returns
     * on the first keyword found; a null t would throw, which forText prevents by checking null
     * first.
     */
    private static boolean has(String t, String... ks) {
        for (String k : ks) if (t.contains(k)) return true;
        return false;
    }

    /** 24x24 视口的图标路径 */
    static Path path(int id) {
        // A new Path is built on every call, so callers may transform or modify the result freely.
        // Coordinates lie in a 0 to 24 box, and each icon is made of several independent subpaths
        // started with moveTo or addCircle/addRoundRect, meant to be stroked rather than filled.
        Path p = new Path();
        switch (id) {
            case CARD:
                p.moveTo(6.5f, 3.4f); p.lineTo(14.2f, 3.4f); p.lineTo(19.4f, 8.6f);
                p.lineTo(19.4f, 20.6f); p.lineTo(6.5f, 20.6f); p.close();
                p.moveTo(9.4f, 12.2f); p.lineTo(15.6f, 12.2f); p.lineTo(15.6f, 17.0f); p.lineTo(9.4f, 17.0f); p.close();
                break;
            case WALLET:
                p.addRoundRect(new RectF(2.8f, 6.2f, 21.2f, 18.6f), 3.2f, 3.2f, Path.Direction.CW);
                p.moveTo(2.8f, 9.6f); p.lineTo(21.2f, 9.6f);
                // This segment is only 0.2 units long; drawn with the round cap set in tileTone it
                // appears as a dot. The same trick is used for IMAGE and TAG.
                p.moveTo(16.6f, 14.4f); p.lineTo(16.8f, 14.4f);
                break;
            case CHAT:
                p.addRoundRect(new RectF(3.0f, 4.6f, 21.0f, 16.4f), 3.6f, 3.6f, Path.Direction.CW);
                p.moveTo(8.4f, 16.4f); p.lineTo(7.2f, 20.2f); p.lineTo(12.0f, 16.4f);
                break;
            case CHART:
                p.moveTo(3.4f, 20.4f); p.lineTo(20.6f, 20.4f);
                p.moveTo(7.0f, 20.4f); p.lineTo(7.0f, 12.6f);
                p.moveTo(12.0f, 20.4f); p.lineTo(12.0f, 7.4f);
                p.moveTo(17.0f, 20.4f); p.lineTo(17.0f, 15.2f);
                break;
            case USERS:
                p.addCircle(9.2f, 8.4f, 3.2f, Path.Direction.CW);
                p.moveTo(3.4f, 19.4f); p.cubicTo(3.4f, 15.6f, 15.0f, 15.6f, 15.0f, 19.4f);
                p.moveTo(15.6f, 5.6f); p.cubicTo(19.4f, 5.6f, 19.6f, 11.0f, 16.8f, 11.4f);
                p.moveTo(17.4f, 15.4f); p.cubicTo(20.4f, 16.0f, 21.0f, 18.0f, 21.0f, 19.4f);
                break;
            case PERSON:
                p.addCircle(12.0f, 8.0f, 3.6f, Path.Direction.CW);
                p.moveTo(5.0f, 20.0f); p.cubicTo(5.0f, 14.6f, 19.0f, 14.6f, 19.0f, 20.0f);
                break;
            case BOOK:
                p.moveTo(12.0f, 6.4f); p.cubicTo(9.6f, 4.6f, 5.4f, 4.6f, 3.4f, 5.6f); p.lineTo(3.4f, 18.6f);
                p.cubicTo(5.4f, 17.6f, 9.6f, 17.6f, 12.0f, 19.4f);
                p.cubicTo(14.4f, 17.6f, 18.6f, 17.6f, 20.6f, 18.6f); p.lineTo(20.6f, 5.6f);
                p.cubicTo(18.6f, 4.6f, 14.4f, 4.6f, 12.0f, 6.4f); p.close();
                p.moveTo(12.0f, 6.4f); p.lineTo(12.0f, 19.4f);
                break;
            case IMAGE:
                p.addRoundRect(new RectF(3.2f, 4.6f, 20.8f, 19.4f), 3.0f, 3.0f, Path.Direction.CW);
                p.moveTo(3.2f, 16.0f); p.lineTo(8.6f, 10.6f); p.lineTo(13.4f, 15.4f);
                p.lineTo(16.4f, 12.4f); p.lineTo(20.8f, 16.8f);
                p.moveTo(16.2f, 8.4f); p.lineTo(16.4f, 8.4f);
                break;
            case SHARE:
                p.addCircle(6.4f, 12.0f, 2.6f, Path.Direction.CW);
                p.addCircle(17.6f, 6.4f, 2.6f, Path.Direction.CW);
                p.addCircle(17.6f, 17.6f, 2.6f, Path.Direction.CW);
                p.moveTo(8.8f, 10.8f); p.lineTo(15.2f, 7.6f);
                p.moveTo(8.8f, 13.2f); p.lineTo(15.2f, 16.4f);
                break;
            case CLOCK:
                p.addCircle(12.0f, 12.0f, 8.4f, Path.Direction.CW);
                p.moveTo(12.0f, 7.4f); p.lineTo(12.0f, 12.4f); p.lineTo(15.6f, 14.2f);
                break;
            case CHECK:
                p.addCircle(12.0f, 12.0f, 8.4f, Path.Direction.CW);
                p.moveTo(8.2f, 12.2f); p.lineTo(11.0f, 15.0f); p.lineTo(16.0f, 9.4f);
                break;
            case FLOW:
                p.addRoundRect(new RectF(3.2f, 3.6f, 10.4f, 9.4f), 2.2f, 2.2f, Path.Direction.CW);
                p.addRoundRect(new RectF(13.6f, 14.6f, 20.8f, 20.4f), 2.2f, 2.2f, Path.Direction.CW);
                p.moveTo(6.8f, 9.4f); p.lineTo(6.8f, 14.6f); p.lineTo(13.6f, 14.6f);
                p.moveTo(14.6f, 6.5f); p.lineTo(20.2f, 6.5f);
                p.moveTo(17.4f, 3.7f); p.lineTo(20.2f, 6.5f); p.lineTo(17.4f, 9.3f);
                break;
            case SPARK:
                p.moveTo(12.0f, 3.0f); p.lineTo(14.2f, 9.4f); p.lineTo(21.0f, 12.0f);
                p.lineTo(14.2f, 14.6f); p.lineTo(12.0f, 21.0f); p.lineTo(9.8f, 14.6f);
                p.lineTo(3.0f, 12.0f); p.lineTo(9.8f, 9.4f); p.close();
                break;
            case TOOL:
                p.moveTo(14.6f, 3.4f); p.cubicTo(18.4f, 4.4f, 19.6f, 9.4f, 16.4f, 11.4f);
                p.lineTo(8.0f, 19.8f); p.cubicTo(6.4f, 21.4f, 3.4f, 18.4f, 5.0f, 16.8f);
                p.lineTo(13.4f, 8.4f); p.cubicTo(12.8f, 5.4f, 12.4f, 4.2f, 14.6f, 3.4f);
                p.close();
                break;
            case TAG:
                p.moveTo(4.0f, 11.2f); p.lineTo(11.2f, 4.0f); p.lineTo(20.2f, 4.0f);
                p.lineTo(20.2f, 13.0f); p.lineTo(13.0f, 20.2f); p.close();
                p.moveTo(16.2f, 8.0f); p.lineTo(16.4f, 8.0f);
                break;
            case PIN:
                p.moveTo(12.0f, 21.0f); p.cubicTo(12.0f, 21.0f, 5.2f, 14.4f, 5.2f, 9.8f);
                p.cubicTo(5.2f, 6.2f, 8.2f, 3.2f, 12.0f, 3.2f);
                p.cubicTo(15.8f, 3.2f, 18.8f, 6.2f, 18.8f, 9.8f);
                p.cubicTo(18.8f, 14.4f, 12.0f, 21.0f, 12.0f, 21.0f); p.close();
                p.addCircle(12.0f, 9.8f, 2.4f, Path.Direction.CW);
                break;
            case PHONE:
                p.moveTo(7.4f, 3.6f); p.lineTo(10.0f, 8.2f); p.lineTo(8.2f, 10.4f);
                p.cubicTo(9.6f, 13.4f, 11.0f, 14.8f, 14.0f, 16.2f); p.lineTo(16.2f, 14.4f);
                p.lineTo(20.8f, 17.0f); p.lineTo(19.0f, 20.6f);
                p.cubicTo(11.6f, 20.6f, 3.8f, 12.8f, 3.8f, 5.4f); p.close();
                break;
            case VIDEO:
                p.addRoundRect(new RectF(3.0f, 6.2f, 16.0f, 17.8f), 3.0f, 3.0f, Path.Direction.CW);
                p.moveTo(16.0f, 10.6f); p.lineTo(21.0f, 7.6f); p.lineTo(21.0f, 16.4f);
                p.lineTo(16.0f, 13.4f); p.close();
                break;
            case GIFT:
                p.addRoundRect(new RectF(3.6f, 9.4f, 20.4f, 20.4f), 2.4f, 2.4f, Path.Direction.CW);
                p.moveTo(3.6f, 13.4f); p.lineTo(20.4f, 13.4f);
                p.moveTo(12.0f, 9.4f); p.lineTo(12.0f, 20.4f);
                p.moveTo(12.0f, 9.4f); p.cubicTo(8.0f, 9.4f, 7.0f, 4.2f, 10.4f, 4.2f);
                p.cubicTo(12.4f, 4.2f, 12.0f, 7.4f, 12.0f, 9.4f);
                p.moveTo(12.0f, 9.4f); p.cubicTo(16.0f, 9.4f, 17.0f, 4.2f, 13.6f, 4.2f);
                p.cubicTo(11.6f, 4.2f, 12.0f, 7.4f, 12.0f, 9.4f);
                break;
            case SHIELD:
                p.moveTo(12.0f, 3.0f); p.lineTo(20.0f, 6.0f); p.lineTo(20.0f, 12.4f);
                p.cubicTo(20.0f, 17.4f, 12.0f, 21.4f, 12.0f, 21.4f);
                p.cubicTo(12.0f, 21.4f, 4.0f, 17.4f, 4.0f, 12.4f); p.lineTo(4.0f, 6.0f); p.close();
                p.moveTo(8.6f, 12.0f); p.lineTo(11.2f, 14.6f); p.lineTo(15.6f, 9.6f);
                break;
            case ARROW:
                p.moveTo(12.0f, 20.4f); p.lineTo(12.0f, 4.6f);
                p.moveTo(5.6f, 11.0f); p.lineTo(12.0f, 4.6f); p.lineTo(18.4f, 11.0f);
                break;
            case FIRE:
                p.moveTo(12.0f, 21.0f); p.cubicTo(6.6f, 21.0f, 4.4f, 16.6f, 6.6f, 12.6f);
                p.cubicTo(8.4f, 9.4f, 10.0f, 8.2f, 9.6f, 4.4f);
                p.cubicTo(13.6f, 5.6f, 15.2f, 8.6f, 15.4f, 11.2f);
                p.cubicTo(16.8f, 10.2f, 17.6f, 8.8f, 17.4f, 7.4f);
                p.cubicTo(19.6f, 9.6f, 20.4f, 14.4f, 17.8f, 18.0f);
                p.cubicTo(16.6f, 19.6f, 14.6f, 21.0f, 12.0f, 21.0f); p.close();
                break;
            case STORE:
                p.moveTo(4.0f, 9.4f); p.lineTo(5.4f, 4.2f); p.lineTo(18.6f, 4.2f); p.lineTo(20.0f, 9.4f);
                p.moveTo(4.0f, 9.4f); p.cubicTo(4.0f, 9.4f, 6.0f, 12.0f, 8.0f, 9.4f);
                p.cubicTo(8.0f, 9.4f, 10.0f, 12.0f, 12.0f, 9.4f);
                p.cubicTo(12.0f, 9.4f, 14.0f, 12.0f, 16.0f, 9.4f);
                p.cubicTo(16.0f, 9.4f, 18.0f, 12.0f, 20.0f, 9.4f);
                p.moveTo(5.4f, 11.6f); p.lineTo(5.4f, 20.4f); p.lineTo(18.6f, 20.4f); p.lineTo(18.6f, 11.6f);
                p.moveTo(9.6f, 20.4f); p.lineTo(9.6f, 15.4f); p.lineTo(14.4f, 15.4f); p.lineTo(14.4f, 20.4f);
                break;
            case SEND:
                p.moveTo(21.0f, 3.0f); p.lineTo(9.4f, 14.6f);
                p.moveTo(21.0f, 3.0f); p.lineTo(14.4f, 21.0f); p.lineTo(9.4f, 14.6f); p.lineTo(3.0f, 9.6f); p.close();
                break;
            // Any id outside the listed constants gets a plain circle instead of an empty path.
            default:
                p.addCircle(12.0f, 12.0f, 8.4f, Path.Direction.CW);
                break;
        }
        return p;
    }

    /** 默认深色线条 */
    static View tile(Context ctx, int id, int size) {
        // Delegates to tileTone with a fixed dark stroke color, so both produce the same
        // background and sizing.
        return tileTone(ctx, id, 0xFF101114, size);
    }

    /** 浅底圆角方块 + 指定颜色的线条图标 */
    static View tileTone(Context ctx, int id, final int stroke, int size) {
        // Converts size with Ui.fdp once, truncating to whole pixels; the View created below draws
        // everything in onDraw from its actual width and height.
        final int sizePx = (int) Ui.fdp(ctx, size);
        View v = new View(ctx) {
            // Paints, the source path and the matrix are created once per view, so onDraw
            // allocates nothing; the outline for id is computed at construction and never changes.
            private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path p = path(id);
            private final Path scaled = new Path();
            private final Matrix m = new Matrix();

            @Override
            protected void onDraw(Canvas c) {
                // All proportions derive from the shorter side s. The background fills the full
                // width and height, while the icon is placed inside an s-by-s square starting at
                // the top-left, so it is centered only when the view is square, as the layout
                // params below request.
                float w = getWidth(), h = getHeight(), s = Math.min(w, h);
                bg.setColor(0xFFF3F3F4);
                // Corner radius is 32% of the shorter side; for a 100 px tile that is 32 px.
                c.drawRoundRect(0, 0, w, h, s * 0.32f, s * 0.32f, bg);
                // The icon takes 52% of the tile: with s = 100, icon = 52, scale = 52 / 24 ≈ 2.17
                // and off = (100 - 52) / 2 = 24, leaving a 24 px margin on each side.
                float icon = s * 0.52f;
                float scale = icon / 24f, off = (s - icon) / 2f;
                // Scaling is applied before the translation, so off is in pixels and is not itself
                // multiplied by scale.
                m.reset(); m.setScale(scale, scale); m.postTranslate(off, off);
                // The shared outline is copied into scaled before transforming, so p keeps its
                // 24-unit coordinates and repeated draws do not compound the scale.
                scaled.set(p); scaled.transform(m);
                sp.setStyle(Paint.Style.STROKE);
                // Line width follows the icon size but never drops below the Ui.fdp value for 1.4;
                // with scale ≈ 2.17 the scaled width is about 3.79 px.
                sp.setStrokeWidth(Math.max(Ui.fdp(getContext(), 1.4f), scale * 1.75f));
                // Round caps are what render the near-zero-length segments in path as dots; round
                // joins soften the corners of polylines such as the check marks.
                sp.setStrokeCap(Paint.Cap.ROUND);
                sp.setStrokeJoin(Paint.Join.ROUND);
                sp.setColor(stroke);
                c.drawPath(scaled, sp);
            }
        };
        // Fixed square layout params of sizePx by sizePx keep width equal to height, which the
        // centering math in onDraw relies on.
        v.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return v;
    }
}
