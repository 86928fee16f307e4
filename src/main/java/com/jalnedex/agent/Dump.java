/*
 * Flattens every entry of every library from Brain.libs() into one JSON array of objects, writes
 * it as UTF-8 to a fixed file on external storage, and prints how many objects were written. In
 * each object, element 0 becomes "t", element 1 becomes "a", and the remaining non-empty elements
 * become the "k" array.
 */
package com.jalnedex.agent;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** 把 Brain.libs() 全量 dump 成 kb 用的 JSON 数组。无外部依赖。 */
public class Dump {
  public static void main(String[] args) throws Exception {
    StringBuilder o = new StringBuilder("[");
    boolean first = true; int n = 0;
    for (String[][] lib : Brain.libs()) for (String[] e : lib) {
      // Null entries and entries with fewer than two elements are skipped and not counted, so n
      // equals the number of objects written.
      if (e == null || e.length < 2) continue;
      if (!first) o.append(",");
      o.append("\n{\"t\":\"").append(esc(e[0])).append("\",\"a\":\"").append(esc(e[1])).append("\",\"k\":[");
      boolean firstKey = true;
      // firstKey places commas only between keys that are actually written, so skipped null or
      // empty keys leave no stray commas.
      for (int i = 2; i < e.length; i++) { if (e[i]!=null && !e[i].isEmpty()) { if(!firstKey)o.append(","); o.append("\"").append(esc(e[i])).append("\""); firstKey = false;} }
      o.append("]}");
      first = false; n++;
    }
    o.append("\n]");
    Writer w = new OutputStreamWriter(new FileOutputStream("/storage/emulated/0/yf-ai/tmp/kb_new.json"), "UTF-8");
    try { w.write(o.toString()); } finally { w.close(); }
    System.out.println("entries="+n);
  }
  private static String esc(String s){ StringBuilder b=new StringBuilder(); for(int i=0;i<s.length();i++){char c=s.charAt(i); switch(c){case '"':b.append("\\\"");break;case '\\':b.append("\\\\");break;case '\n':b.append("\\n");break;case '\r':b.append("\\r");break;case '\t':b.append("\\t");break;default: if(c<0x20)b.append(String.format("\\u%04x",(int)c)); else b.append(c);} } return b.toString(); }
}
