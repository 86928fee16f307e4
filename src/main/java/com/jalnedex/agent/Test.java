/*
 * Prints Brain's answer and question counts, then asks Brain each sample question in turn and
 * prints the matched title, score and a one-line preview of the answer.
 */
package com.jalnedex.agent;

public class Test {
    public static void main(String[] args) {
        System.out.println("answers=" + Brain.entryCount() + " questions=" + Brain.questionCount());
        String[] qs = {
                "卖卡去大学门口还是高中门口，招代理去哪招",
                "大学门口和高中门口去哪卖卡更合适",
                "招代理去哪里找",
                "客户觉得太贵了怎么办",
                "这里能不能摆摊",
                "下午放学去高中门口能卖吗",
                "客户怕实名不安全"
        };
        for (String q : qs) {
            Brain.reset();
            String a = Brain.ask(q);
            System.out.println("Q: " + q + "  → " + Brain.lastTitle() + " [" + Brain.lastScore() + "]");
            if (a != null) {
                // Newlines become " / " and the text is cut to its first 120 characters, so each
                // answer prints on one line.
                String line = a.replace("\n", " / ");
                if (line.length() > 120) {
                    line = line.substring(0, 120);
                }
                System.out.println("   " + line);
            }
        }
    }
}
