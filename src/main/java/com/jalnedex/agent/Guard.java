/*
 * Post-processes reply text locally with two independent entry points. safe first removes 「…」
 * spans holding an unverified number, then removes whole sentences holding one, using badNumber
 * for both passes. If no sentence was removed and the text mentions refund or cancellation, safe
 * appends a fixed note. note appends a check reminder when any word from RISKY occurs.
 */
package com.jalnedex.agent;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 回复的本地护栏：过滤来源不明的数字/资费，并给涉及高危词的内容附核对提醒。
 */
final class Guard {
  private Guard(){}

  // 命中时需要附核对提醒的高危词
  private static final String[] RISKY = {"佣金","结算","提现","违约金","押金","价格","元","套餐","期限","考核","首充","低消","预存","活动"};

  // 白名单里的数字——在回复里允许单独出现
  private static final HashSet<String> WHITELIST = new HashSet<>(Arrays.asList(
      "1","2","3","5","10","24","48","100","0","4G","5G","10086","10010","10000","12300","12315"
  ));

  /** null 转空串。 */
  static String orEmpty(String s){ return s==null? "" : s; }

  /**
   * 拦掉回复里带未核实数字/资费的句子；
   * 未拦截且提到退费/注销时，末尾追加退费口径提示。
   */
  static String safe(String raw, String userText){
    if(raw==null||raw.isEmpty()) return "";
    // Quoted spans are filtered first, so a bad number inside 「…」 costs only that span, not the
    // whole sentence around it.
    String s = dropBadQuotes(raw, userText);
    // 逐行逐句过滤：丢掉带「未核实数字」的句子
    String[] lines = s.split("\n");
    StringBuilder out = new StringBuilder(s.length());
    boolean bad = false;
    for(String ln : lines){
      String trim = ln.trim();
      // A blank line adds at most one newline, and the next line adds none after it, so paragraph
      // gaps collapse into single line breaks.
      if(trim.isEmpty()){ if(out.length()>0 && out.charAt(out.length()-1)!='\n') out.append('\n'); continue; }
      // 句切分：句末标点保留在前段
      StringBuilder sentOut = new StringBuilder();
      // The lookbehind keeps end punctuation on the preceding piece: "A。B？" splits into "A。" and
      // "B？".
      for(String raw2 : ln.split("(?<=[。！？!?])")){
        if(badNumber(raw2, userText)){ bad=true; continue; }
        sentOut.append(raw2);
      }
      // A line whose every sentence was dropped vanishes completely.
      if(sentOut.length()==0) continue;
      if(out.length()>0 && out.charAt(out.length()-1)!='\n') out.append('\n');
      out.append(sentOut);
    }
    String r = out.toString().replace("「」","").trim();
    if(r.isEmpty()) return "";
    // 回复里提到"退费/注销"时，给个口径提示
    if(!bad){
      // bad tracks only sentence drops; quote removals in dropBadQuotes do not suppress this note.
      if(r.contains("退")||r.contains("注销")) r += "\n\n（退费只有一条路：报障拿受理单号 → 检测 → 注销退剩余话费，赠费不退）";
    }
    return r;
  }

  /** 「」引号里的内容若含未核实数字/资费，就把这段引号内容丢掉。
   *  用户原话里出现的数字视为"用户提供的信息"，放行。 */
  private static String dropBadQuotes(String txt, String userText){
    StringBuilder res = new StringBuilder(txt.length());
    int i=0;
    while(i<txt.length()){
      // An opening bracket with no later closing bracket ends the scan, and the rest is copied
      // unchanged.
      int lo = txt.indexOf('「', i); int hi = lo<0?-1:txt.indexOf('」', lo+1);
      if(lo<0||hi<0){ res.append(txt.substring(i)); break; }
      res.append(txt, i, lo);
      String inner = txt.substring(lo+1, hi);
      boolean drop = badNumber(inner, userText);
      if(!drop) res.append(txt, lo, hi+1);
      i = hi+1;
    }
    return res.toString();
  }
  private static boolean badNumber(String h, String userText){
    if(h==null) h=""; if(h.isEmpty()) return false;
    for(int q=0;q<h.length();q++){
      char c = h.charAt(q);
      if(c>='0'&&c<='9'){
        // 取完整数字串
        int s=q; while(s<h.length()&&((h.charAt(s)>='0'&&h.charAt(s)<='9')||h.charAt(s)=='.')) s++;
        // A trailing period ends a list number such as "1." and is not part of the number.
        if(h.charAt(s-1)=='.') s--;
        String n = h.substring(q,s);
        String after = s<h.length()? h.substring(s, Math.min(h.length(),s+2)) : "";
        // 资费语境：后面跟"元/块/万/%/天/个月"等
        boolean priceCtx = (after.startsWith("元")||after.startsWith("块")||after.startsWith("万")||
                              after.startsWith("%")||after.startsWith("天")||after.startsWith("个月"));
        // 出现在用户原话里的数字 → 视为用户给的原料，放行
        if(userText==null||!userText.contains(n)){
          // "30元" is rejected here. "48" passes through the whitelist, "7" passes as a single
          // digit, and "12" is rejected.
          if(priceCtx) return true;
          // 非资费数字：白名单或单个数字放行
          if(!WHITELIST.contains(n) && n.length()>=2) return true;
        }
        // Jumps past the number, so its digits are not rescanned.
        q = s-1;
      }
    }
    return false;
  }

  /** 命中高危词时附一条核对提醒 */
  static String note(String s){
    if(s==null) return s;
    if(hits(s)) return s + "\n\n· 这条涉及结算/退费口径，发之前跟后台公示对一遍。";
    return s;
  }

  private static boolean hits(String h){
    if(h==null) return false;
    for(String k:RISKY) if(h.contains(k)) return true;
    return false;
  }
}
