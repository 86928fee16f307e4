/*
 * Matches a free-text question against several static tables of rows laid out as {title, answer,
 * tag…} and builds reply text from the best rows. norm cleans a query and expand widens it with
 * synonym groups. score then rates each row on title, tag and alias similarity, and rank weights
 * the rows by table, drops repeated titles and sorts them. ask and askOne turn the ranking into an
 * answer, while suggest, context, quoteFor and the perspectives helpers either cut answers into
 * sections or fall back to templates. The last answered row is held in static fields, so each
 * answer changes how the next question is scored and prefixed until reset runs.
 */
package com.jalnedex.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

final class Brain {
    /**
     * Memory of the most recently answered row: its title, its answer text and the tag computed
     * from its title. askOne and answerByTitle set these, rank reads lastTopic to boost
     * follow-ups, and ask clears lastTopic after a two-part answer.
     */
    private static String lastTopic = null, lastAnswer = null, lastTag = null;
    /**
     * Score of the last answered row: the top ranked score from askOne, or a fixed 100 from
     * answerByTitle.
     */
    private static int lastScore = 0;

    // Synonym groups: if a query contains any word of a group, the whole group is appended when expanding.
    static final String[][] SYN2 = {
        {"贵", "太贵", "贵了", "价格高", "不值", "贵死", "贵啊", "贵了点"},
        {"便宜", "划算", "优惠", "省钱", "低价", "实惠"},
        {"骗子", "假的", "骗人", "骗钱", "不靠谱", "黑心", "忽悠", "诈骗"},
        {"退", "退单", "退款", "退货", "取消", "撤单", "不要了", "退掉"},
        {"佣金", "提成", "返佣", "返点", "赚多少", "挣多少", "抽成", "报酬"},
        {"结算", "到账", "打款", "发钱", "结账", "结佣"},
        {"客户", "用户", "买家", "顾客", "他", "她", "人家", "客户那边"},
        {"办卡", "开户", "上号", "办号", "开卡", "下单", "申请", "做单"},
        {"激活", "开卡", "开通", "首充", "充值", "实名", "核验"},
        {"流量", "网速", "信号", "数据", "上网", "刷视频", "打游戏"},
        {"套餐", "月租", "资费", "费用", "话费", "价格"},
        {"代理", "下级", "团队", "徒弟", "伙伴", "成员"},
        {"招人", "拉人", "招代理", "发展", "裂变", "带人"},
        {"注销", "销户", "不用了", "停用", "退网"},
        {"快递", "物流", "发货", "派送", "寄", "到货"},
        {"实名", "认证", "刷脸", "人脸", "身份证"},
        {"合规", "违规", "红线", "违法", "犯法", "担责"},
        {"不好开口", "张不开嘴", "不会说", "怕拒绝", "不好意思", "没面子"},
        {"没单", "不出单", "零单", "没有业绩", "卖不动"},
        {"话术", "怎么说", "怎么回", "怎么开口", "怎么讲"},
        {"卡不好", "卡不行", "信号差", "信号不好", "网速慢", "卡顿", "不好用"}
    };
    /**
     * Applied by expand after Kb.SYN and SYN2, with the same whole-group rule. Groups can share
     * words across tables (退款 is here and in SYN2), so one query word may pull in several groups.
     */
    private static final String[][] SYN3 = {
        {"退钱", "退款", "退费", "退回来", "返钱", "钱退"},
        {"跑得快", "流量虚", "虚标", "用得快", "掉流量", "偷跑"},
        {"限流", "没播放", "没人看", "不推", "封号", "违规", "限权"},
        {"返现", "回扣", "返点", "红包", "送东西", "给好处"},
        {"垫钱", "代付", "先充", "代充", "先给"},
        {"内部价", "特殊套餐", "渠道价", "内部渠道", "优惠价"},
        {"归属地", "外地号", "本地号", "号段", "城市"},
        {"授权", "官方", "正规", "资质", "营业执照"},
        {"不激活", "没激活", "激活期限", "作废", "没用"},
        {"复机", "解封", "二次实名", "被停", "停机"},
        {"补卡", "补办", "换卡", "挂失", "丢卡"},
        {"发票", "抬头", "报销", "开票", "税号"},
        {"对账", "差账", "核对", "明细", "结算单"},
        {"二级", "分润", "层级", "传销", "拉人头"},
        {"拒绝", "被拒", "不买", "不要", "没兴趣"},
        {"丢人", "没面子", "看不起", "笑话", "冷嘲"},
        {"定价格", "乱价", "自己收钱", "改价", "加价"},
        {"挖走", "跳平台", "带走客户", "跑了", "别的平台"},
        {"账期", "押金", "月结", "欠着", "压款"},
        {"城管", "保安", "被赶", "不让摆", "驱赶"}
    };

    private Brain() {}

    /**
     * Clears the conversation memory, so the next question gets no follow-up boost in rank and no
     * continuation prefix in askOne.
     */
    static void reset() {
        lastTopic = null;
        lastAnswer = null;
        lastTag = null;
        lastScore = 0;
    }

    static String lastTitle() { return lastTopic; }

    static String lastTag() { return lastTag; }

    static int lastScore() { return lastScore; }

    /**
     * Returns the name of the first row whose keywords appear anywhere in the text. Rows are
     * checked in order, so a text holding both 实名 and 退款 is tagged 合规, not 售后. Null is treated as
     * empty, and a text with no keyword falls back to 出单.
     */
    static String tag(String text) {
        text = text == null ? "" : text;
        // First element of each row is the tag name; the row itself is the keyword list.
        String[][] tags = {
            {"合规", "合规", "违规", "红线", "违法", "犯法", "发票", "虚假", "冒用", "买卖", "转卖", "刷单", "套现", "代实名", "实名", "授权", "资质", "物联卡", "传销"},
            {"佣金", "佣金", "结算", "提现", "后台", "订单", "考核", "返", "税", "冻结", "对账", "分润", "账期", "押金"},
            {"带代理", "代理", "团队", "招人", "拉人", "裂变", "早会", "激励", "层级", "抢客户", "乱价", "下级", "徒弟", "带人", "退伙", "交接"},
            {"心态", "丢人", "放弃", "家人", "被拒", "拒绝", "亏", "坚持", "目标", "复盘", "面子", "崩", "焦虑", "丢脸", "不敢开口", "第一句", "长期", "家里人", "不支持", "反对", "不同意", "负能量", "抱怨"},
            {"售后", "售后", "投诉", "工单", "差评", "12300", "12315", "激活失败", "实名失败", "审核", "停机", "复机", "解封", "销户", "退款", "物流", "快递", "拒收", "丢件", "补卡", "风控", "欠费", "回收", "注销", "停用", "跑得快", "限流", "封号", "违规记录"},
            {"出单", "摆摊", "摆点", "合作", "朋友圈", "发圈", "引流", "出单", "成交", "陌生", "群", "地推", "转介绍", "复购", "名单", "客户", "话术", "邀约", "报价", "推销", "比价", "压价", "返现", "垫钱", "半夜", "催"},
            {"常识", "套餐", "流量", "5G", "副卡", "靓号", "号码", "携号", "eSIM", "广电", "定向", "限速", "语音", "漫游", "宽带", "二次号", "断卡", "一证", "首充", "归属地", "补卡", "发票", "内部价"}
        };
        for (int index = 0; index < tags.length; index++) {
            String[] names = tags[index];
            for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
                if (text.contains(names[nameIndex])) return names[0];
            }
        }
        return "出单";
    }

    /**
     * Returns up to limit neighbour titles from KbIndex for first. If that call throws anything at
     * all, the empty list is returned instead, so callers never see an exception from it.
     */
    static List<String> relatedKb(String first, String second, int limit) {
        List<String> output = new ArrayList<String>();
        try {
            output = KbIndex.neighbors(first, limit);
        } catch (Throwable ignored) {
        }
        return output;
    }

    /**
     * Lists up to limit distinct titles in ranked order and skips any row whose normalised title
     * equals the query itself. No minimum score applies, so weak matches can appear. Input that
     * normalises to empty gives an empty list.
     */
    static List<String> related(String text, int limit) {
        List<String> output = new ArrayList<String>();
        String normalised = norm(text);
        if (normalised.isEmpty()) return output;
        for (Object[] hit : rank(normalised)) {
            String[] item = (String[]) hit[1];
            if (norm(item[0]).equals(normalised) || output.contains(item[0])) continue;
            output.add(item[0]);
            if (output.size() >= limit) break;
        }
        return output;
    }

    /**
     * Removes whitespace and the listed ASCII and full-width punctuation and keeps every other
     * character, so "a，b？" becomes "ab". Null becomes the empty string, which callers treat as "no
     * question".
     */
    static String norm(String text) {
        if (text == null) return "";
        return text.replaceAll("[\\s，。？！?!,.、~\\-—…：:；;「」\"'（）()《》【】]", "");
    }

    /**
     * Builds the text that score tests for containment: the original text, then every word of each
     * synonym group the text touches, separated by spaces. The break appends each group at most
     * once, but a word can still appear several times when it belongs to several groups.
     */
    static String expand(String text) {
        StringBuilder expanded = new StringBuilder(text);
        for (String[] group : Kb.SYN) {
            for (String word : group) {
                if (text.contains(word)) {
                    for (String item : group) expanded.append(' ').append(item);
                    break;
                }
            }
        }
        for (String[] group : SYN2) {
            for (String word : group) {
                if (text.contains(word)) {
                    for (String item : group) expanded.append(' ').append(item);
                    break;
                }
            }
        }
        for (String[] group : SYN3) {
            for (String word : group) {
                if (text.contains(word)) {
                    for (String item : group) expanded.append(' ').append(item);
                    break;
                }
            }
        }
        // A pronoun or 客户 also appends 客户 itself, so rows tagged 客户 can match questions that only
        // say 他 or 她.
        if (text.contains("他") || text.contains("她") || text.contains("客户")) expanded.append(" 客户");
        return expanded.toString();
    }

    /**
     * Rates one row against a normalised query as the sum of a title part, a tag part capped at 30
     * and the best alias part. The title part is 100 for an exact match, 55 when a query of two or
     * more characters lies inside the title, 50 when the title lies inside the expanded text, and
     * otherwise a bigram-overlap band. item[0] is the title and item[2] onward are tags; the
     * answer in item[1] is never scored.
     */
    private static int score(String[] item, String text, String expanded) {
        int score = 0;
        String title = norm(item[0]);
        if (!title.isEmpty()) {
            if (title.equals(text)) score += 100;
            else if (text.length() >= 2 && title.contains(text)) score += 55;
            else if (expanded.contains(title)) score += 50;
            else {
                // Bigram overlap is measured from both sides and the smaller share is kept, so a
                // short query inside a long title does not score high. Example: query abcd and
                // title abxy share only ab, which gives 1/3 on each side, an overlap of 0.33 and
                // 26 points.
                int gramsA = 0;
                int hitsA = 0;
                for (int i = 0; i + 2 <= text.length(); i++) {
                    gramsA++;
                    if (title.contains(text.substring(i, i + 2))) hitsA++;
                }
                int gramsB = 0;
                int hitsB = 0;
                for (int i = 0; i + 2 <= title.length(); i++) {
                    gramsB++;
                    if (text.contains(title.substring(i, i + 2))) hitsB++;
                }
                // Skips the band when either side has no bigrams, as with a one-character title,
                // so no division by zero is made.
                if (gramsA > 0 && gramsB > 0) {
                    double overlap = Math.min((double) hitsA / gramsA, (double) hitsB / gramsB);
                    if (overlap >= 0.45) score += 40;
                    else if (overlap >= 0.30) score += 26;
                    else if (overlap >= 0.20) score += 12;
                }
            }
        }
        // A tag found in the raw query adds 10 plus its length up to 6, so a three-character tag
        // adds 13. A tag found only in the expanded text adds 4. Otherwise a tag adds 2 when the
        // number of its bigrams found in the expanded text is at least a third of its length, for
        // example 2 bigrams for a six-character tag.
        int tagScore = 0;
        for (int tagIndex = 2; tagIndex < item.length; tagIndex++) {
            String tag = norm(item[tagIndex]);
            if (tag.isEmpty()) continue;
            if (text.contains(tag)) tagScore += 10 + Math.min(tag.length(), 6);
            else if (expanded.contains(tag) && tag.length() >= 2) tagScore += 4;
            else if (tag.length() >= 3) {
                int hits = 0;
                for (int i = 0; i + 2 <= tag.length(); i++) {
                    if (expanded.contains(tag.substring(i, i + 2))) hits++;
                }
                if (hits * 3 >= tag.length()) tagScore += 2;
            }
        }
        score += Math.min(tagScore, 30);
        // Only the best single alias counts, not a sum. An exact alias gives 70 and a contained
        // alias of three or more characters gives 26. Otherwise a Dice similarity of at least 0.62
        // gives round(similarity × 34), so 0.75 gives 26.
        int aliasScore = 0;
        for (String alias : aliases(item)) {
            if (alias.length() < 2) continue;
            if (alias.equals(text)) aliasScore = Math.max(aliasScore, 70);
            else if (alias.length() >= 3 && text.contains(alias)) aliasScore = Math.max(aliasScore, 26);
            else {
                double similarity = dice(text, alias);
                if (similarity >= 0.62) aliasScore = Math.max(aliasScore, (int) Math.round(similarity * 34));
            }
        }
        return score + aliasScore;
    }

    /**
     * Generates question phrasings for a row: the title with a trailing question phrase and a
     * leading speaker prefix removed, then each tag of two or more characters with fixed prefixes
     * and suffixes added. The size is checked only before each tag, so the set can pass 11 by up
     * to six entries. Results are cached under the normalised title; the work runs outside the
     * lock, so two threads may build the same array and the later put wins.
     */
    static String[] aliases(String[] item) {
        String title = norm(item[0]);
        synchronized (ALIAS) {
            String[] cached = ALIAS.get(title);
            if (cached != null) return cached;
        }
        LinkedHashSet<String> aliases = new LinkedHashSet<String>();
        // In the prefix pattern, 客户说 and 客户问 come before 客户, so the whole speaker phrase is
        // removed instead of leaving 说 or 问 behind.
        String stem = title.replaceAll("(怎么回事|怎么办|怎么处理|怎么回答|怎么回|怎么答|怎么做|怎么搞定|是什么|有哪些|啥意思|吗|呢)$", "")
                .replaceAll("^(客户说|客户问|客户|代理问|代理说|代理)", "");
        // A stem shorter than two characters is dropped, which matches the two-character minimum
        // that score applies to aliases.
        if (stem.length() >= 2) aliases.add(stem);
        for (int tagIndex = 2; tagIndex < item.length && aliases.size() < 11; tagIndex++) {
            String tag = norm(item[tagIndex]);
            if (tag.length() < 2) continue;
            aliases.add(tag);
            if (!tag.startsWith("客户")) {
                aliases.add("客户" + tag);
                aliases.add("客户说" + tag);
            }
            aliases.add(tag + "怎么办");
            aliases.add("遇到" + tag);
            aliases.add(tag + "怎么回");
        }
        String[] output = aliases.toArray(new String[0]);
        synchronized (ALIAS) {
            ALIAS.put(title, output);
        }
        return output;
    }

    /**
     * Alias cache keyed by normalised title. Every read and write locks on the map itself.
     */
    private static final HashMap<String, String[]> ALIAS = new HashMap<String, String[]>();

    /**
     * This order decides which table wins in answerByTitle when two tables share a normalised
     * title. rank does not use it and sets its own table order.
     */
    static String[][][] libs() {
        return new String[][][] { Vault8.ITEMS, Vault7.ITEMS, Vault6.ITEMS, Vault5.ITEMS, Vault3.ITEMS, Vault2.ITEMS, Core.ITEMS, Vault.ITEMS, Kb.ITEMS, Polish.ITEMS };
    }

    static int entryCount() {
        int total = 0;
        for (String[][] library : libs()) total += library.length;
        return total;
    }

    /**
     * Counts the generated aliases across every table. As a side effect it fills the alias cache
     * for every row.
     */
    static int questionCount() {
        int total = 0;
        for (String[][] library : libs()) {
            for (String[] item : library) total += aliases(item).length;
        }
        return total;
    }

    /**
     * Dice coefficient over character bigrams, where each bigram of b can be matched only as many
     * times as it occurs. Example: abcd against abce shares ab and bc, giving 2×2 / (4+4−2) ≈
     * 0.67. Null inputs and strings under two characters give 0.
     */
    static double dice(String a, String b) {
        if (a == null || b == null || a.length() < 2 || b.length() < 2) return 0;
        HashMap<String, Integer> bag = new HashMap<String, Integer>();
        for (int i = 0; i + 2 <= b.length(); i++) {
            String gram = b.substring(i, i + 2);
            Integer value = bag.get(gram);
            bag.put(gram, value == null ? 1 : value + 1);
        }
        int matches = 0;
        for (int i = 0; i + 2 <= a.length(); i++) {
            String gram = a.substring(i, i + 2);
            Integer value = bag.get(gram);
            if (value != null && value > 0) {
                matches++;
                bag.put(gram, value - 1);
            }
        }
        // a.length() + b.length() − 2 is the total number of bigrams on both sides.
        return 2.0 * matches / (a.length() + b.length() - 2);
    }

    /**
     * Scores every row of each table with its own cutoff, multiplier and offset, so equal raw
     * scores rank differently by table. Example: a raw 20 becomes round(23)+6 = 29 in Core.ITEMS
     * but 25+10 = 35 in Vault8.ITEMS. Each hit is a pair {Integer score, String[] row}.
     */
    private static List<Object[]> rank(String text) {
        String expanded = expand(text);
        List<Object[]> hits = new ArrayList<Object[]>();
        for (String[] item : Core.ITEMS) {
            int score = score(item, text, expanded);
            // Core rows scoring 12–19 keep their raw score, and only scores of 20 and above get
            // the boost.
            if (score >= 20) hits.add(new Object[] {(int) Math.round(score * 1.15) + 6, item});
            else if (score >= 12) hits.add(new Object[] {score, item});
        }
        for (String[] item : Kb.ITEMS) {
            int score = score(item, text, expanded);
            if (score >= 12) hits.add(new Object[] {score, item});
        }
        for (String[] item : Vault.ITEMS) {
            int score = score(item, text, expanded);
            // A fallback for rows the main score misses, using whole-title Dice similarity.
            // Example: a similarity of 0.6 gives round(14.4) = 14, which passes the cutoff of 12
            // and is then boosted to round(16.1)+2 = 18.
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.55) score = (int) Math.round(similarity * 24);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.15) + 2, item});
        }
        for (String[] item : Vault2.ITEMS) {
            int score = score(item, text, expanded);
            // The lowest similarity accepted is tuned to just reach the cutoff: 0.45 × 26 rounds
            // to 12. The same holds for 0.42 × 28 and 0.40 × 30 in the later tables, so every row
            // that passes the similarity test is kept.
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.45) score = (int) Math.round(similarity * 26);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.18) + 4, item});
        }
        for (String[] item : Vault3.ITEMS) {
            int score = score(item, text, expanded);
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.42) score = (int) Math.round(similarity * 28);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.20) + 5, item});
        }
        for (String[] item : Vault5.ITEMS) {
            int score = score(item, text, expanded);
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.40) score = (int) Math.round(similarity * 30);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.20) + 8, item});
        }
        for (String[] item : Vault6.ITEMS) {
            int score = score(item, text, expanded);
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.40) score = (int) Math.round(similarity * 30);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.20) + 8, item});
        }
        for (String[] item : Vault8.ITEMS) {
            int score = score(item, text, expanded);
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.40) score = (int) Math.round(similarity * 30);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.25) + 10, item});
        }
        for (String[] item : Vault7.ITEMS) {
            int score = score(item, text, expanded);
            if (score < 12) {
                double similarity = dice(text, norm(item[0]));
                if (similarity >= 0.40) score = (int) Math.round(similarity * 30);
            }
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.20) + 8, item});
        }
        for (String[] item : Polish.ITEMS) {
            int score = score(item, text, expanded);
            if (score >= 12) hits.add(new Object[] {(int) Math.round(score * 1.20) + 6, item});
        }
        // Follow-up questions favour entries close to the previous topic.
        if (lastTopic != null && followUp(text)) {
            // A hit whose title is close to the previous topic (Dice ≥ 0.34) gains 7 points,
            // unless it is that same row. This steers short or pronoun-led follow-ups toward
            // neighbouring rows.
            String focus = norm(lastTopic);
            for (Object[] hit : hits) {
                String title = norm(((String[]) hit[1])[0]);
                if (!title.equals(focus) && dice(title, focus) >= 0.34) hit[0] = ((Integer) hit[0]).intValue() + 7;
            }
        }
        List<Object[]> ordered = new ArrayList<Object[]>();
        HashSet<String> seen = new HashSet<String>();
        // Sorting by score before removing repeats makes the loop below keep the highest-scoring
        // copy of each normalised title.
        Collections.sort(hits, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) { return ((Integer) b[0]) - ((Integer) a[0]); }
        });
        for (Object[] hit : hits) {
            if (seen.add(norm(((String[]) hit[1])[0]))) ordered.add(hit);
        }
        Collections.sort(ordered, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) { return ((Integer) b[0]) - ((Integer) a[0]); }
        });
        return ordered;
    }

    /**
     * True when the query and the title, after speaker and question words are removed, share a run
     * of two or more characters or one contains the other. askOne uses it to reject low-scoring
     * matches that share no literal text with the question.
     */
    static boolean titleFits(String query, String title) {
        if (query == null || title == null) return false;
        String queryNorm = stripTalk(norm(query));
        String titleNorm = stripTalk(norm(title));
        if (queryNorm.isEmpty() || titleNorm.isEmpty()) return false;
        return lcs(queryNorm, titleNorm) >= 2 || titleNorm.contains(queryNorm) || queryNorm.contains(titleNorm);
    }

    /**
     * Removes every listed phrase wherever it occurs, not only at the ends. Longer phrases come
     * before the shorter ones they contain (客户说 before 客户, 怎么办 before 怎么); otherwise the shorter
     * removal would leave a stray 说 or 办.
     */
    static String stripTalk(String text) {
        text = text == null ? "" : text;
        for (String talk : new String[] {"客户说", "客户问", "客户嫌", "客户反映", "代理问", "代理说", "他问", "他说", "她问", "她说", "客户", "代理", "请问", "想问", "一下", "怎么办", "怎么", "怎样", "如何"}) {
            text = text.replace(talk, "");
        }
        return text;
    }

    /**
     * True when any bigram of the query that is not listed in WEAK appears in the title. The
     * inputs are compared as given, without norm, so punctuation inside a bigram stops it from
     * matching.
     */
    static boolean hasKeyOverlap(String query, String title) {
        if (query == null || title == null || query.length() < 2) return false;
        for (int i = 0; i + 2 <= query.length(); i++) {
            String gram = query.substring(i, i + 2);
            if (WEAK.contains(gram)) continue;
            if (title.contains(gram)) return true;
        }
        return false;
    }

    /**
     * Bigrams too common to count as evidence of overlap in hasKeyOverlap.
     */
    private static final HashSet<String> WEAK = new HashSet<String>(Arrays.asList(
        "流量","客户","代理","怎么","么办","可以","什么","是不","不是","一个","这个","那个","办卡","号卡","套餐",
        "电话","手机","多少","要不","不了","时候","现在","他们","我们","自己","问题","情况","如果","但是","还是",
        "就是","知道","觉得","感觉","东西","一般","可能"));

    /**
     * Length of the longest common contiguous substring, computed with two rolling rows of the
     * dynamic-programming table. Example: abcx and zbcy share bc, so the result is 2.
     */
    static int lcs(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return 0;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        int longest = 0;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                if (a.charAt(i - 1) == b.charAt(j - 1)) {
                    current[j] = previous[j - 1] + 1;
                    if (current[j] > longest) longest = current[j];
                } else current[j] = 0;
            }
            Arrays.fill(previous, 0);
            int[] swap = previous; previous = current; current = swap;
        }
        return longest;
    }

    /**
     * A newline at index 0 returns the whole text, because the check is greater than zero.
     */
    private static String firstLine(String text) {
        int newline = text.indexOf('\n');
        return newline > 0 ? text.substring(0, newline) : text;
    }

    /**
     * Treats text as a follow-up when it has a leading connective or pronoun, is four characters
     * or fewer, contains 那 in at most eight characters, or contains one of two explicit phrases.
     * Callers pass normalised text, so leading punctuation cannot hide a marker.
     */
    private static boolean followUp(String text) {
        String[] markers = {"那", "这", "还有", "可是", "但是", "如果", "万一", "要是", "接着", "然后", "另外", "他", "她", "它", "再", "又", "还有呢"};
        for (String marker : markers) if (text.startsWith(marker)) return true;
        if (text.length() <= 4) return true;
        if (text.contains("那") && text.length() <= 8) return true;
        return text.contains("还问") || text.contains("再问一句");
    }

    /**
     * A question of 12 or more normalised characters is first tried as two questions. The split
     * runs on the raw text because norm would remove the separators. If both halves answer, they
     * are joined and lastTopic is cleared. If only one answers, that answer is returned alone;
     * otherwise the whole question is tried. The second half is ranked after the first half has
     * updated the memory.
     */
    static String ask(String question) {
        String normalised = norm(question);
        if (normalised.isEmpty()) return null;
        if (normalised.length() >= 12) {
            String[] parts = split(question);
            if (parts.length >= 2) {
                String first = askOne(parts[0]);
                String second = askOne(parts[1]);
                if (first != null && second != null) {
                    lastTopic = null;
                    return first + "\n\n——— 你问的第二件事 ———\n\n" + second;
                }
                if (first != null) return first;
                if (second != null) return second;
            }
        }
        return askOne(question);
    }

    /**
     * Tries the separators in order and uses the first occurrence of the first one that leaves
     * more than three characters before it and more than four after it, with both trimmed halves
     * at least three long. Example: in abcde？fghij the separator at position 5 gives abcde and
     * fghij. Returns an empty array when no separator fits.
     */
    private static String[] split(String text) {
        String[] separators = {"？", "?", "。", "；", ";", "，还有", ",还有", "另外", "顺便问"};
        for (String separator : separators) {
            int position = text.indexOf(separator);
            if (position > 3 && position < text.length() - 4) {
                String first = text.substring(0, position).trim();
                String second = text.substring(position + separator.length()).trim();
                if (first.length() >= 3 && second.length() >= 3) return new String[] {first, second};
            }
        }
        return new String[0];
    }

    /**
     * Answers from the top-ranked row only if its score reaches 14. Below 45, titleFits must also
     * confirm literal overlap with the question. The reply is the row's answer, prefixed with the
     * previous topic when this looks like a follow-up on a different row, then up to two side
     * titles. On success it overwrites all four memory fields.
     */
    private static String askOne(String question) {
        String normalised = norm(question);
        if (normalised.isEmpty()) return null;
        List<Object[]> hits = rank(normalised);
        if (hits.isEmpty()) return null;
        Object[] top = hits.get(0);
        int topScore = (Integer) top[0];
        String[] best = (String[]) top[1];
        if (topScore < 14) return null;
        if (topScore < 45 && !titleFits(question, best[0])) return null;
        StringBuilder output = new StringBuilder();
        // After a two-part answer lastTopic is null while lastAnswer is not. norm turns that null
        // into an empty string, so no prefix is added.
        if (lastAnswer != null && followUp(normalised) && !norm(lastTopic).isEmpty() && !norm(lastTopic).equals(norm(best[0]))) {
            output.append("接着你上一个问题（").append(lastTopic).append("）说：\n\n");
        }
        output.append(best[1]);
        int added = 0;
        for (int index = 1; index < hits.size() && added < 2; index++) {
            Object[] next = hits.get(index);
            int score = (Integer) next[0];
            String[] item = (String[]) next[1];
            // A side row must score at least 30 and at least 70% of the top score, and must not
            // share the exact title. With a top score of 80, a side score of 55 is skipped (550 <
            // 560) and 56 is shown.
            if (score < 30 || score * 10 < topScore * 7 || item[0].equals(best[0])) continue;
            output.append(added == 0 ? "\n\n【顺带一提】\n" : "\n");
            // Only the first line of the side answer is shown, with the 结论： label removed.
            output.append("· ").append(item[0]).append("：").append(firstLine(item[1]).replace("结论：", ""));
            added++;
        }
        lastTopic = best[0];
        lastAnswer = best[1];
        lastTag = tag(best[0]);
        lastScore = topScore;
        return output.toString();
    }

    /**
     * Returns distinct titles in ranked order with no score floor. Only when ranking finds nothing
     * does it fall back to up to six fixed starter questions.
     */
    static List<String> suggestHits(String question, int limit) {
        List<String> hits = new ArrayList<String>();
        if (question == null || question.trim().isEmpty()) return hits;
        for (Object[] hit : rank(norm(question))) {
            String title = ((String[]) hit[1])[0];
            if (!hits.contains(title)) hits.add(title);
            if (hits.size() >= limit) break;
        }
        if (hits.isEmpty()) {
            String[] starters = {
                "客户说太贵了怎么回", "客户说别家更便宜", "第一步该干什么",
                "客户要退单怎么办", "怎么带新人出单", "我没有客户资源怎么办"};
            // Rotates the starter questions once per day.
            int rotation = Math.abs((int) (System.currentTimeMillis() / 86400000L));
            // The number of days since the epoch picks the first starter, and the rest follow in a
            // cycle. Example: day 7 with limit 3 gives starters 1, 2 and 3.
            for (int i = 0; i < limit && i < 6; i++) {
                String picked = starters[(rotation + i) % 6];
                if (!hits.contains(picked)) hits.add(picked);
            }
        }
        return hits;
    }

    /**
     * Finds a title by normalised equality across libs() in that order and returns the answer of
     * the first match. It records that row as the last topic with score 100, as for an exact
     * match. When nothing matches it returns null and leaves the memory untouched.
     */
    static String answerByTitle(String title) {
        String normalised = norm(title);
        for (String[][] library : libs()) {
            for (String[] item : library) {
                if (norm(item[0]).equals(normalised)) {
                    lastTopic = item[0]; lastAnswer = item[1]; lastTag = tag(item[0]); lastScore = 100;
                    return item[1];
                }
            }
        }
        return null;
    }

    /**
     * Maps a seed onto the titles of Vault5, Vault3 and Vault2 joined end to end. Example: with
     * 10, 20 and 30 rows, seed 25 gives index 25, which is past Vault5's 10 rows and so returns
     * Vault3 row 15.
     */
    static String dailyPick(int seed) {
        int total = Vault5.ITEMS.length + Vault3.ITEMS.length + Vault2.ITEMS.length;
        int index = Math.abs(seed) % total;
        if (index < Vault5.ITEMS.length) return Vault5.ITEMS[index][0];
        if (index < Vault5.ITEMS.length + Vault3.ITEMS.length) return Vault3.ITEMS[index - Vault5.ITEMS.length][0];
        return Vault2.ITEMS[index - Vault5.ITEMS.length - Vault3.ITEMS.length][0];
    }

    /**
     * Fallback reply with three parts: a template chosen by cat, then up to three ranked titles
     * regardless of score, then a closing line. The 政策 category has no branch here and gets the
     * generic template. It sets lastTag but leaves lastTopic and lastAnswer, so the previous topic
     * still drives follow-ups.
     */
    static String suggest(String question) {
        String text = norm(question);
        List<Object[]> hits = rank(text);
        StringBuilder output = new StringBuilder();
        String style = cat(text);
        if ("话术".equals(style)) {
            output.append("这问题我库里没有现成答案，但打法是一样的——先接住情绪，再给一个不要钱的动作。\n\n");
            output.append("可以这么说：\n「你说的这个我记下了，我先帮你弄清楚，今天给你回话。不确定的事我不瞎答应。」\n\n");
        } else if ("售后".equals(style)) {
            output.append("售后问题别自己猜，按「先查原因 → 让客户留证据 → 提工单」三步走。\n\n");
            output.append("可以这么说：\n「你把短信、账单、订单号截图发我，我这边提工单查，有结果第一时间告诉你。」\n\n");
        } else if ("新人".equals(style)) {
            output.append("新人的问题，答案基本都在「先做一遍」里——自己办一张、聊一个人，比看十篇教程有用。\n\n");
            output.append("可以这么说：\n「今天你就干一件事：把你自己那张卡办下来，全流程走一遍。」\n\n");
        } else {
            output.append("这个我不敢乱答——答错了你要拿去跟客户说，比不答更糟。\n\n");
            output.append("可以这么说：\n「这个我给你问清楚再回你，今天给你答复。我不乱承诺，问明白了再说。」\n\n");
        }
        if (!hits.isEmpty()) {
            output.append("你先看看是不是想问这几条：\n");
            int shown = 0;
            for (Object[] hit : hits) {
                output.append("· ").append(((String[]) hit[1])[0]).append('\n');
                if (++shown >= 3) break;
            }
        }
        output.append("\n实在没有的，就照上面那句先跟客户说——这句话不丢人，比你编一个答案强。");
        lastTag = "兜底";
        return output.toString();
    }

    /**
     * Returns the category of the first keyword group found in the text, checked as new-starter,
     * after-sales, talk, then money, whatever order the arrays are declared in. Text containing
     * both 新人 and 客户 is therefore 新人. Returns an empty string when nothing matches.
     */
    static String cat(String text) {
        String[] talk = {"客户", "怎么说", "怎么回", "开口", "拒绝", "嫌", "犹豫", "不回", "报价", "成交", "介绍"};
        String[] after = {"信号", "停机", "注销", "退单", "退款", "充值", "扣费", "物流", "激活失败", "封"};
        String[] fresh = {"新人", "不会", "开始", "第一", "怎么学", "带我", "零基础", "不懂", "从哪"};
        String[] money = {"佣金", "结算", "考核", "规则", "政策", "合规", "能不能"};
        for (String word : fresh) if (text.contains(word)) return "新人";
        for (String word : after) if (text.contains(word)) return "售后";
        for (String word : talk) if (text.contains(word)) return "话术";
        for (String word : money) if (text.contains(word)) return "政策";
        return "";
    }

    /**
     * Builds a question/answer digest of up to limit rows that score at least 14. Newlines and
     * full-width spaces in each answer become spaces, and each answer is cut to 190 characters.
     * The result is empty when no row qualifies.
     */
    static String context(String question, int limit) {
        String text = norm(question);
        if (text.isEmpty()) return "";
        List<Object[]> hits = rank(text);
        StringBuilder output = new StringBuilder();
        int used = 0;
        for (int i = 0; i < hits.size() && used < limit; i++) {
            Object[] hit = hits.get(i);
            if ((Integer) hit[0] < 14) continue;
            String[] item = (String[]) hit[1];
            String answer = item[1] == null ? "" : item[1].replace("\n", " ").replace("　", " ").trim();
            if (answer.length() > 190) answer = answer.substring(0, 190);
            output.append("问：").append(item[0]).append("\n答：").append(answer).append("\n\n");
            used++;
        }
        return output.toString().trim();
    }

    /**
     * True when the top ranked score reaches 20, a higher bar than the 14 that askOne needs.
     */
    static boolean confident(String question) {
        String text = norm(question);
        if (text.isEmpty()) return false;
        List<Object[]> hits = rank(text);
        return !hits.isEmpty() && (Integer) hits.get(0)[0] >= 20;
    }

    /**
     * Returns the worry text of the first rule whose keyword the text contains, in listed order,
     * so 学生 wins over 贵 when both appear. Returns null when no rule matches.
     */
    private static String sceneWorry(String text) {
        text = text == null ? "" : text;
        String[][] rules = {
            {"学生", "学生手头紧，怕办了用不完浪费，还怕家长说他乱花钱。"},
            {"老人", "老人怕麻烦、怕被骗，最担心办了以后自己不会弄。"},
            {"爸妈", "老人怕麻烦、怕被骗，最担心办了以后自己不会弄。"},
            {"工厂", "厂里人图省事：别让他跑腿、别让他等，能当面办好最重要。"},
            {"宝妈", "宝妈怕留信息被打扰，也怕被家人说乱办卡。"},
            {"店铺", "开店的最怕停机断生意，一天不通就少赚一天。"},
            {"门店", "开店的最怕停机断生意，一天不通就少赚一天。"},
            {"工地", "工地上的人换地方快，最担心信号和异地能不能用。"},
            {"快递", "跑快递外卖的最怕断网掉单，流量不够等于白干。"},
            {"司机", "开车的整天在路上，最关心信号覆盖和流量够不够。"},
            {"异地", "他最担心异地用不用得了、要不要回去办。"},
            {"激活", "他最急的是“现在能不能用”，越解释流程他越烦躁。"},
            {"实名", "他最怕信息被乱用，怕实名出事、怕以后销不掉。"},
            {"停机", "他没耐心，只想知道几点能恢复、会不会影响征信。"},
            {"贵", "他不是没钱，是怕当冤大头、怕比价时被熟人笑。"},
            {"携号", "他舍不得老号，怕转了以后绑定的东西全要重弄。"},
            {"小孩", "给孩子办卡的，最怕乱扣费、怕孩子乱点订购。"}
        };
        for (String[] rule : rules) if (text.contains(rule[0])) return rule[1];
        return null;
    }

    /**
     * Scene rules on the question come first. Only when none match does the tag choose a line by
     * substring, with a generic line for any other tag.
     */
    static String clientWorry(String question, String tag) {
        String scene = sceneWorry(question);
        if (scene != null) return scene;
        tag = tag == null ? "" : tag;
        if (tag.contains("合规")) return "他不是嫌贵，是怕被坑：怕实名出事、怕被停机、怕以后找不到人。";
        if (tag.contains("佣金")) return "他只关心两件事：钱什么时候到手、会不会被扣。";
        if (tag.contains("带代理")) return "他怕的是教不会、带不动、人跑了还甩一堆烂摊子给他。";
        if (tag.contains("心态")) return "他不是不想要，是怕丢面子、怕被人拒绝。";
        if (tag.contains("售后")) return "他没耐心听解释，只想知道：多久能好、这事谁负责。";
        if (tag.contains("出单")) return "他信熟人、怕麻烦，你跟他讲套餐他听不懂，讲省多少钱他立刻懂。";
        if (tag.contains("常识")) return "他分不清套餐差别，怕办了以后反而更贵。";
        return "他最怕两件事：麻烦，和吃亏。";
    }

    /**
     * Returns the first non-blank line, trimmed, and an empty string for null or all-blank text.
     * Unlike firstLine, it skips leading empty lines.
     */
    private static String firstLineOf(String text) {
        if (text == null) return "";
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() > 0) return line;
        }
        return "";
    }

    /**
     * Splits an answer into {conclusion, saying, pitfall}. The pitfall falls back to the first
     * line that starts with 坑： or 坑:. The conclusion falls back to the first non-blank line, so it
     * is empty only when the whole answer is blank.
     */
    static String[] sections(String answer) {
        answer = answer == null ? "" : answer;
        String conclusion = pickSection(answer, "结论");
        String saying = pickSection(answer, "可以这么说");
        String pitfall = pickSection(answer, "别踩的坑");
        if (pitfall.length() == 0) {
            for (String line : answer.split("\n")) {
                line = line.trim();
                if (line.startsWith("坑：") || line.startsWith("坑:")) {
                    pitfall = line.substring(2).trim();
                    break;
                }
            }
        }
        if (conclusion.length() == 0) conclusion = firstLineOf(answer);
        return new String[] { conclusion, saying, pitfall };
    }

    /**
     * Takes the text after the first occurrence of name, skipping colons, newlines and spaces, up
     * to the nearest later line that starts with another known section name. Example: in
     * "结论：A\n可以这么说：B" the 结论 section is "A". Any occurrence of name counts, including one inside
     * ordinary text. Returns an empty string when name is absent.
     */
    private static String pickSection(String answer, String name) {
        int start = answer.indexOf(name);
        if (start < 0) return "";
        int index = start + name.length();
        while (index < answer.length() && (answer.charAt(index) == '：' || answer.charAt(index) == ':' || answer.charAt(index) == '\n' || answer.charAt(index) == ' ')) index++;
        int end = answer.length();
        for (String other : new String[] { "结论", "可以这么说", "别踩的坑", "他在担心", "为什么", "注意" }) {
            if (other.equals(name)) continue;
            int position = answer.indexOf("\n" + other, index);
            if (position > 0 && position < end) end = position;
        }
        return answer.substring(index, end).trim();
    }

    /**
     * Returns null unless enough lines are over 8 characters: two of three for answers of 80 or
     * more characters, all three for shorter ones. The three lines checked here come only from the
     * explicit 结论 and 别踩的坑 sections and the scene rules; the full result is then built by
     * perspectives.
     */
    static String[] perspectivesStrict(String question, String answer) {
        answer = answer == null ? "" : answer;
        String conclusion = pickSection(answer, "结论");
        String pitfall = pickSection(answer, "别踩的坑");
        String worry = sceneWorry(question);
        String senior = conclusion.length() > 0 ? actionLine(answer, firstLineOf(conclusion)) : "";
        String novice = pitfall.length() > 0 ? firstLineOf(pitfall) : riskLine(answer);
        int strong = 0;
        if (worry != null && worry.length() > 8) strong++;
        if (senior.length() > 8) strong++;
        if (novice.length() > 8) strong++;
        if (strong < (answer.length() >= 80 ? 2 : 3)) return null;
        String[] perspectives = perspectives(question, answer);
        // Identical senior and novice lines (after their 6-character labels) would repeat, so none
        // are returned.
        if (perspectives[1].substring(6).equals(perspectives[2].substring(6))) return null;
        return perspectives;
    }

    /**
     * Returns four lines: the labelled client worry, what an experienced seller does first, the
     * usual beginner mistake, and a closing view chosen by tag. The middle two fall back to tag
     * defaults when the answer lacks the needed section. The tag comes from the question, not the
     * answer.
     */
    static String[] perspectives(String question, String answer) {
        String tag = tag(question);
        String[] parts = sections(answer);
        String conclusion = firstLineOf(parts[0]);
        String pitfall = firstLineOf(parts[2]);
        String worry = clientWorry(question, tag);
        String seniorAction = conclusion.length() > 0 ? actionLine(answer, conclusion) : "";
        if (seniorAction.length() == 0) seniorAction = seniorByTag(tag);
        String risk = pitfall.length() == 0 ? riskLine(answer) : pitfall;
        if (risk.length() == 0) risk = noviceByTag(tag);
        String mine = tag.contains("合规") ? "我的理解：这单宁可不做，也别帮他绕实名、绕规则，出事是你担。"
                : tag.contains("佣金") ? "我的理解：钱的事只认后台，别口头承诺日期和金额。"
                : tag.contains("带代理") ? "我的理解：先让他做成一件小事，比讲十句道理管用。"
                : tag.contains("心态") ? "我的理解：先接住他的情绪，再给他一个今天就能做完的小动作。"
                : tag.contains("售后") ? "我的理解：先给时间点，再谈原因；客户要的是有人管，不是解释。"
                : tag.contains("常识") ? "我的理解：别背参数，拿他自己的账单算一遍，比什么都清楚。"
                : "我的理解：先把他怕的那点说破，再给一句能马上发出去的话。";
        // The worry label changes with the tag. The other two labels are each six characters long,
        // which perspectivesStrict relies on when it compares the lines without their labels.
        return new String[] { (tag.contains("带代理") ? "想跟你干的人在怕：" : tag.contains("心态") ? "他自己在想：" : "客户在想：") + worry, "老手会先做：" + seniorAction, "新人容易踩：" + risk, mine };
    }

    /**
     * Looks through the top four hits scoring at least 14 for a line to say aloud. From the 可以这么说
     * section it takes the text in the first 「」 pair if that holds four or more characters,
     * otherwise the section's first line. A quote of 8–90 characters is returned; any other length
     * moves on to the next hit, and null comes back if none fits.
     */
    static String quoteFor(String question) {
        String text = norm(question);
        if (text.isEmpty()) return null;
        List<Object[]> hits = rank(text);
        for (int i = 0; i < hits.size() && i < 4; i++) {
            Object[] hit = hits.get(i);
            if ((Integer) hit[0] < 14) continue;
            String[] item = (String[]) hit[1];
            String saying = pickSection(item[1], "可以这么说");
            if (saying.length() == 0) continue;
            String quoted = "";
            int open = saying.indexOf('「');
            int close = saying.indexOf('」', open + 1);
            if (open >= 0 && close > open + 4) quoted = saying.substring(open + 1, close);
            else quoted = firstLineOf(saying);
            quoted = quoted.trim().replace("\n", " ");
            if (quoted.length() >= 8 && quoted.length() <= 90) return quoted;
        }
        return null;
    }

    /**
     * Default first step for each tag, used when the answer yields no action line. The generic
     * line covers 出单 and any tag not listed.
     */
    static String seniorByTag(String tag) {
        if (tag.contains("佣金")) return "先看后台「佣金明细」里这单的状态，再回客户。";
        if (tag.contains("合规")) return "先问清楚他要办的是谁的卡、实名是不是本人。";
        if (tag.contains("售后")) return "先给一个明确时间点（今天几点/明天上午），再查原因。";
        if (tag.contains("带代理")) return "先让他做成一件小事（发一条朋友圈、记一单），再教方法。";
        if (tag.contains("心态")) return "先接住情绪，再给他一件今天就能做完的小事。";
        if (tag.contains("常识")) return "先拿他自己现在的话费账单算一遍，再讲套餐。";
        return "先问清楚他现在一个月多少钱、卡在哪一步。";
    }

    /**
     * Default beginner mistake for each tag. Unlike seniorByTag it has no 常识 case, so that tag
     * gets the generic line.
     */
    static String noviceByTag(String tag) {
        if (tag.contains("佣金")) return "最容易犯的错：自己先口头给客户承诺到账日期。";
        if (tag.contains("合规")) return "最容易犯的错：帮客户绕实名、借身份证。";
        if (tag.contains("售后")) return "最容易犯的错：一上来解释原因，客户只想知道谁来管。";
        if (tag.contains("带代理")) return "最容易犯的错：一上来讲模式、讲佣金，不讲今天做什么。";
        if (tag.contains("心态")) return "最容易犯的错：跟着对方一起丧，或者硬灌鸡汤。";
        return "最容易犯的错：一上来就讲套餐、讲流量，不讲他能省多少。";
    }

    /**
     * Avoids echoing the conclusion. When actionLine(answer) equals the conclusion, it searches
     * the conclusion section for another line of at least six characters that holds a verb cue;
     * this list adds 看 and 对 to the base list. Returns an empty string when no such line exists.
     */
    static String actionLine(String answer, String conclusion) {
        String line = actionLine(answer);
        // If the action line just repeats the conclusion, look for another actionable line in it.
        if (conclusion != null && line != null && line.trim().equals(conclusion.trim())) {
            String[] nextLines = (sections(answer)[0] == null ? new String[0] : sections(answer)[0].split("\n"));
            for (String next : nextLines) {
                next = next.trim();
                if (next.length() >= 6 && !next.equals(conclusion.trim())
                    && contains(next, new String[] {"先","别","拿","问","算","发","带","找","站","让他","给他","挑","记","拍","加","约","教","看","对"}))
                    return next;
            }
            return "";
        }
        return line == null ? "" : line;
    }

    private static boolean contains(String text, String[] words) {
        for (String word : words) if (text != null && text.contains(word)) return true;
        return false;
    }

    /**
     * Returns the first answer line of 6–60 characters that contains a danger word or starts with
     * a warning word. It skips heading lines, quoted lines and lines inside the 可以这么说 section.
     * Lines are taken in order, so an earlier warning line beats a later danger line.
     */
    static String riskLine(String answer) {
        if (answer == null) return "";
        String[] danger = {"封号", "扣回", "风控", "不结", "退回", "投诉", "拒收", "罚款", "打水漂", "失信", "黑名单"};
        String[] warn = {"别", "不要", "不能", "千万", "小心", "容易", "最怕", "一旦", "忌讳"};
        String saying = pickSection(answer, "可以这么说");
        for (String line : answer.split("\n")) {
            line = line.trim();
            if (line.length() < 6 || line.length() > 60) continue;
            if (line.startsWith("结论") || line.startsWith("可以这么说") || line.startsWith("这么说") || line.startsWith("「") || line.startsWith("——")) continue;
            if (saying.length() > 0 && saying.contains(line)) continue;
            for (String key : danger) if (line.contains(key)) return line;
            for (String key : warn) if (line.startsWith(key)) return line;
        }
        return "";
    }

    /**
     * Returns the first conclusion line of at least six characters that contains a verb cue, else
     * the first line of that length, else an empty string. The firstLineOf branch is reached only
     * for blank answers, because sections already falls back to the first line.
     */
    static String actionLine(String answer) {
        String[] parts = sections(answer);
        String conclusion = parts[0];
        if (conclusion == null || conclusion.length() == 0) return firstLineOf(answer);
        String[] lines = conclusion.split("\n");
        String[] verbs = {"先","别","拿","问","算","发","带","找","站","让他","给他","挑","记","拍","加","约","教"};
        String fallback = "";
        for (String line : lines) {
            line = line.trim();
            if (line.length() < 6) continue;
            if (fallback.length() == 0) fallback = line;
            for (String verb : verbs) if (line.contains(verb)) return line;
        }
        return fallback;
    }

}
