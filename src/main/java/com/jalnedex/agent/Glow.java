/*
 * Fills a circle centred in the view with a radial gradient, from colour c at the centre to the
 * same colour at zero alpha at the rim. The radius is half the larger side.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** 径向辉光 */
final class Glow extends View {
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int c;
  Glow(Context x, int col){ super(x); c=col; p.setDither(true); }
  @Override protected void onDraw(Canvas cv){
    float w=getWidth(), h=getHeight(), r=Math.max(w,h)/2f;
    // Masking with 0x00ffffff clears only alpha: 0xFF3366CC fades to 0x003366CC. The shader is
    // rebuilt on each draw, so it follows size changes.
    p.setShader(new RadialGradient(w/2f,h/2f,r,new int[]{c,(c&0x00ffffff)},new float[]{0f,1f},Shader.TileMode.CLAMP));
    cv.drawCircle(w/2f,h/2f,r,p);
  }
}
