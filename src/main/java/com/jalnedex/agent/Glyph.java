/*
 * Builds android Path outlines for icons on a 24x24 grid, selected by an int constant, plus a
 * SIM-card outline on a 0–100 grid. Callers must scale the paths to their draw size. Many subpaths
 * are open polylines, arcs, or near-zero segments, so they render as intended only with a stroke
 * paint. Closed contours such as bag bodies and circles are added with close() or addCircle.
 */
package com.jalnedex.agent;

import android.graphics.Path;

/** 矢量图标/形标（24x24 坐标）。 */
final class Glyph {
  /**
   * These constants are the keys of the switch in icon. Any other value falls through every case.
   */
  static final int HOME=0, SHOP=1, ORDER=2, SERVICE=3, USER=4, CHEVRON=5, REFRESH=6,
                   CLOSE=7, INFO=8, BROOM=9, LINK=10, AGENT=11, SHARE=12, COPY=13, CHECK=14;

  /**
   * The constructor is private because the class only serves static paths.
   */
  private Glyph(){}

  /**
   * Each case builds its shape from moveTo-separated subpaths, so separate strokes stay visually
   * disconnected.
   */
  static Path icon(int which){
    Path p = new Path();
    switch(which){
      case HOME: // 房子
        p.moveTo(3.2f,10.7f); p.lineTo(12,3.3f); p.lineTo(20.8f,10.7f);
        p.moveTo(5.5f,9.5f); p.lineTo(5.5f,20.4f); p.lineTo(18.5f,20.4f); p.lineTo(18.5f,9.5f);
        break;
      case SHOP: // 购物袋
        p.moveTo(5.6f,7.8f); p.lineTo(18.4f,7.8f); p.lineTo(19.8f,20.4f); p.lineTo(4.2f,20.4f); p.close();
        p.moveTo(9.1f,7.8f); p.cubicTo(9.1f,4.4f,14.9f,4.4f,14.9f,7.8f);
        break;
      case ORDER: // 小票/清单
        p.moveTo(6.3f,3.4f); p.lineTo(17.7f,3.4f); p.lineTo(17.7f,20.8f);
        p.lineTo(15,18.9f); p.lineTo(12,20.8f); p.lineTo(9,18.9f); p.lineTo(6.3f,20.8f); p.close();
        p.moveTo(9.2f,8.2f); p.lineTo(14.8f,8.2f);
        p.moveTo(9.2f,12f); p.lineTo(14.8f,12f);
        p.moveTo(9.2f,15.6f); p.lineTo(12.6f,15.6f);
        break;
      case SERVICE: // 客服对话框 + 三个点
        p.moveTo(20.3f,15.1f); p.cubicTo(20.3f,16.2f,19.4f,17.1f,18.3f,17.1f);
        p.lineTo(7.2f,17.1f); p.lineTo(3.4f,20.6f); p.lineTo(3.4f,5.5f);
        p.cubicTo(3.4f,4.4f,4.3f,3.5f,5.4f,3.5f); p.lineTo(18.3f,3.5f);
        p.cubicTo(19.4f,3.5f,20.3f,4.4f,20.3f,5.5f); p.close();
        // Each dot is a 0.1-unit segment, which shows as a dot only when the stroke cap extends
        // past the ends (round or square).
        p.moveTo(8.2f,10.3f); p.lineTo(8.3f,10.3f);
        p.moveTo(12f,10.3f); p.lineTo(12.1f,10.3f);
        p.moveTo(15.8f,10.3f); p.lineTo(15.9f,10.3f);
        break;
      case USER: // 人
        p.moveTo(19.7f,20.6f); p.lineTo(19.7f,18.7f);
        p.cubicTo(19.7f,16.4f,17.8f,14.6f,15.5f,14.6f); p.lineTo(8.5f,14.6f);
        p.cubicTo(6.2f,14.6f,4.3f,16.4f,4.3f,18.7f); p.lineTo(4.3f,20.6f);
        // The head is a separate closed circle, while the shoulders above it form an open arc.
        p.addCircle(12f,7.1f,3.9f,Path.Direction.CW);
        break;
      case CHEVRON: // > 箭头
        p.moveTo(9.5f,5.5f); p.lineTo(16f,12f); p.lineTo(9.5f,18.5f);
        break;
      case REFRESH: // 刷新
        p.moveTo(20.2f,12f); p.cubicTo(20.2f,16.5f,16.5f,20.2f,12,20.2f);
        p.cubicTo(7.5f,20.2f,3.8f,16.5f,3.8f,12f); p.cubicTo(3.8f,7.5f,7.5f,3.8f,12,3.8f);
        p.cubicTo(14.6f,3.8f,16.9f,5f,18.4f,6.9f);
        // The arc stops at (18.4,6.9) and leaves a gap up to its start at (20.2,12). This moveTo
        // draws the separate arrowhead corner in the top-right.
        p.moveTo(20.4f,3.6f); p.lineTo(20.4f,8.4f); p.lineTo(15.6f,8.4f);
        break;
      case CLOSE: // ✕
        p.moveTo(6f,6f); p.lineTo(18f,18f);
        p.moveTo(18f,6f); p.lineTo(6f,18f);
        break;
      case INFO: // i
        p.addCircle(12f,12f,9f,Path.Direction.CW);
        p.moveTo(12f,11f); p.lineTo(12f,16.6f);
        // The dot of the "i" uses the same tiny-segment trick as the chat dots.
        p.moveTo(12f,7.6f); p.lineTo(12.1f,7.6f);
        break;
      case BROOM: // 扫帚
        p.moveTo(4.6f,19.4f); p.lineTo(9.8f,14.2f);
        // The broom head is a closed quadrilateral. The handle and the short stroke at the
        // top-right are separate open lines.
        p.moveTo(9.2f,7.2f); p.lineTo(16.8f,14.8f); p.lineTo(13.6f,18f); p.lineTo(6f,10.4f); p.close();
        p.moveTo(15.4f,4.6f); p.lineTo(19.4f,8.6f);
        break;
      case LINK: // 链接
        // Each half-link mirrors the other through the centre (12,12): (10.6,13.4) maps to
        // (13.4,10.6). The two open rings interlock without touching.
        p.moveTo(10.6f,13.4f); p.cubicTo(11.9f,14.7f,14f,14.7f,15.3f,13.4f);
        p.lineTo(18.1f,10.6f); p.cubicTo(19.4f,9.3f,19.4f,7.2f,18.1f,5.9f);
        p.cubicTo(16.8f,4.6f,14.7f,4.6f,13.4f,5.9f); p.lineTo(12f,7.3f);
        p.moveTo(13.4f,10.6f); p.cubicTo(12.1f,9.3f,10f,9.3f,8.7f,10.6f);
        p.lineTo(5.9f,13.4f); p.cubicTo(4.6f,14.7f,4.6f,16.8f,5.9f,18.1f);
        p.cubicTo(7.2f,19.4f,9.3f,19.4f,10.6f,18.1f); p.lineTo(12f,16.7f);
        break;
      case AGENT: // 喇叭
        // The speaker body is a closed polygon, the stand below it is open, and the final curve at
        // x≈18 is a single sound arc.
        p.moveTo(4f,10f); p.lineTo(9.4f,10f); p.lineTo(15.8f,5.6f); p.lineTo(15.8f,18.4f);
        p.lineTo(9.4f,14f); p.lineTo(4f,14f); p.close();
        p.moveTo(6.3f,14f); p.lineTo(6.3f,19.4f); p.lineTo(8.9f,19.4f); p.lineTo(8.9f,16.2f);
        p.moveTo(18.2f,8.8f); p.cubicTo(19.4f,10.5f,19.4f,13.5f,18.2f,15.2f);
        break;
      case SHARE: // 分享
        // Three 2.4-radius circles. The connecting lines start about 2.4 units from the centres,
        // so they meet the rims rather than cross into the circles.
        p.addCircle(17.5f,5.5f,2.4f,Path.Direction.CW);
        p.addCircle(6.5f,12f,2.4f,Path.Direction.CW);
        p.addCircle(17.5f,18.5f,2.4f,Path.Direction.CW);
        p.moveTo(8.7f,10.9f); p.lineTo(15.3f,6.7f);
        p.moveTo(8.7f,13.1f); p.lineTo(15.3f,17.3f);
        break;
      case COPY: // 复制：两叠
        p.moveTo(9f,9f); p.lineTo(20f,9f); p.lineTo(20f,20f); p.lineTo(9f,20f); p.close();
        // The back sheet is drawn only where it shows, running from the front square's top edge at
        // (15,9) to its left edge at (9,15).
        p.moveTo(15f,9f); p.lineTo(15f,4f); p.lineTo(4f,4f); p.lineTo(4f,15f); p.lineTo(9f,15f);
        break;
      case CHECK: // 勾选
        p.moveTo(5f,12.5f); p.lineTo(10f,17.5f); p.lineTo(19f,6.5f);
        break;
    }
    // An unknown value returns an empty path, not null.
    return p;
  }

  /** SIM 卡形标（坐标按 0~100 比例） */
  static Path simMark(){
    // The top-right corner is cut diagonally from (58,28) to (76,46). The other three corners are
    // rounded with cubics spanning 9 units, such as (76,69) to (67,78).
    Path p = new Path();
    p.moveTo(39,28); p.lineTo(58,28); p.lineTo(76,46); p.lineTo(76,69);
    p.cubicTo(76,74,72,78,67,78); p.lineTo(39,78); p.cubicTo(34,78,30,74,30,69);
    p.lineTo(30,37); p.cubicTo(30,32,34,28,39,28); p.close();
    return p;
  }
}
