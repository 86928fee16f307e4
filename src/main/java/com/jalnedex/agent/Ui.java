package com.jalnedex.agent;

import android.content.Context;

/** 界面小工具：dp 换算成像素。 */
final class Ui {
    private Ui() {}

    /** dp → px（浮点，不取整）。 */
    static float fdp(Context ctx, float dp) { return dp * ctx.getResources().getDisplayMetrics().density; }
}
