/*
 * Loads a knowledge base of answer rows and many question phrasings that point at those rows into
 * static arrays, then matches free-text queries against it by two-character overlap. ensure() must
 * finish first. It reads the answers, builds the intent-word index, reads the questions, buckets
 * them per answer and builds the bigram posting index; hit() and neighbors() return nothing until
 * the loaded flag is set. hit() gathers candidate answers from bigram votes and intent words, then
 * scores each with Dice similarity against its best question and its title, adds intent and
 * closeness bonuses, and applies a subject-mismatch penalty. neighbors() scans every title for
 * moderately overlapping, non-duplicate topics.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 本地知识库索引。数据在 assets/kb_a.txt（答案）与 assets/kb_q.txt（大量问法）；
 * 已装云端包且版本高于内置时，改读 KbPack 下发的文件。
 * 思路：问法 → 字符二元组倒排召回 → 按答案元（同答案）聚合打分。
 * 懒加载单例，首次调用才解析。
 */
final class KbIndex {

    // ---------- 答案元（按 kb_a.txt 顺序对齐）----------
    static String[] TITLES = new String[0];
    /**
     * ANSWERS, KEYS and TITLES share one index per row of kb_a.txt; ANSWERS holds text already
     * passed through unesc.
     */
    static String[] ANSWERS = new String[0];
    static String[] KEYS = new String[0];
    /**
     * Equals QUESTIONS.length after loading; stays 0 when the question file could not be read.
     */
    static int QCOUNT = 0;

    /** 内置知识库版本（assets/kb_ver.txt），真实值由 builtinVersion 读取 */
    static int BUILTIN_VER = 0;

    /** 云端增量包版本（>0 表示已装包的版本高于内置版本） */
    static int PACK_VER = 0;

    private static volatile boolean loaded = false;
    private static boolean loading = false;

    /** 内置知识库版本（读 assets/kb_ver.txt），读取失败为 0。 */
    static int builtinVersion(Context ctx) {
        // Only a positive value is cached, so after a failed read every call tries the asset
        // again.
        if (BUILTIN_VER > 0) return BUILTIN_VER;
        try {
            InputStream in = ctx.getAssets().open("kb_ver.txt");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[64];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            // A file holding "12" plus a newline trims to 12; non-numeric content throws and the
            // catch leaves 0.
            BUILTIN_VER = Integer.parseInt(new String(bo.toByteArray(), "UTF-8").trim());
        } catch (Throwable e) { BUILTIN_VER = 0; }
        return BUILTIN_VER;
    }

    /** 云端包版本更高且对应文件存在（大于 4096 字节）时读 KbPack 下发的文件，否则读 assets。 */
    private static java.io.InputStream openKb(Context ctx, String filesName, String assetName) throws Exception {
        try {
            // Any exception from the pack lookups or the version read falls through to the asset
            // below.
            int serverVersion = KbPack.installed(ctx);
            // 仅当云端版本真的 > 内置版本 才启用（避免装了旧包顶掉新内置）
            if (serverVersion > 0 && serverVersion > builtinVersion(ctx)) {
                // PACK_VER is recorded even when the size check below fails and the asset ends up
                // being read.
                PACK_VER = serverVersion;
                // Any name other than kb_a.txt selects the question file.
                java.io.File f = "kb_a.txt".equals(filesName) ? KbPack.fileA(ctx) : KbPack.fileQ(ctx);
                // A missing file, or one of 4096 bytes or less, falls through to the asset.
                if (f.exists() && f.length() > 4096) {
                    return new java.io.FileInputStream(f);
                }
            }
        } catch (Throwable ignore) { /* 任何异常都退化到 asset */ }
        return ctx.getAssets().open(assetName);
    }

    // ---------- 召回索引 ----------
    private static HashMap<String, int[]> post = new HashMap<String, int[]>(32768);   // 二元组 → 问法下标表
    private static HashMap<String, int[]> kpost = new HashMap<String, int[]>(4096);   // 答案“意图词” → 答案下标
    private static String[] QUESTIONS = new String[0];                                // 第 i 条问法原文
    /**
     * Every value lies in [0, TITLES.length), because loadQuestions drops out-of-range rows;
     * groupByAnswer indexes its arrays with these values directly.
     */
    private static int[] QIDX = new int[0];                                           // 第 i 条问法 → 答案下标

    /** 同一答案的问法聚成一桶（CSR：off[i]..off[i+1] 在 list 里），供义相似打分遍历 */
    private static int[] AOFF = new int[0];
    /**
     * AOFF has TITLES.length + 1 entries, so bucket a spans AOFF[a] up to but not including
     * AOFF[a+1]; ALIST holds question indices.
     */
    private static int[] ALIST = new int[0];

    /** 泛词：字面面值再高也不足以给出结论 */
    private static final HashSet<String> STOP = new HashSet<String>();
    static {
        String[] s = new String[]{"客户", "代理", "电话卡", "官方卡", "运营商", "卡", "手机卡", "套餐",
                "用户", "后台", "号卡", "怎么办", "问题", "办法"};
        // Used only by buildKpost to drop intent words; hit() does not filter query bigrams with
        // it.
        for (String w : s) STOP.add(w);
    }

    /** 命中强度阈值 */
    static final double STRONG = 0.78;   // 高置信
    /**
     * WEAK is the only threshold hit() applies; STRONG is not read in this class.
     */
    static final double WEAK = 0.40;     // 弱命中：低于此值不返回

    private KbIndex() {}

    /** 是否已完成加载 */
    static boolean ready() { return loaded; }

    /** 确保已加载并建立召回索引。首次调用较慢，应放后台线程。 */
    static void ensure(Context ctx) {
        // Only one thread gets past this check to load. Others return at once, even while loading
        // is still running, so callers must test ready() before relying on results.
        synchronized (KbIndex.class) {
            if (loaded || loading) return;
            loading = true;
        }
        long t0 = System.currentTimeMillis();
        try {
            // Answers must load first, because loadQuestions checks each answer index against
            // TITLES.length.
            loadAnswers(ctx);
            loadQuestions(ctx);
            loaded = true;
            Log.i("YF_KB", "loaded answers=" + TITLES.length + " questions=" + QCOUNT
                    + " pack=" + PACK_VER + " builtin=" + BUILTIN_VER
                    + " in " + (System.currentTimeMillis() - t0) + "ms");
        } catch (Throwable ex) {
            Log.i("YF_KB", "load fail " + ex);
            // Arrays filled before the failure stay in place. For example, if the question file
            // fails, QUESTIONS stays empty and hit() keeps returning null.
            loaded = true;     // 记失败也置真，避免反复重试
        } finally {
            loading = false;
        }
    }

    // ---------- 加载 ----------
    private static void loadAnswers(Context ctx) throws Exception {
        // With a null context the arrays stay empty, yet ensure still marks the index loaded.
        if (ctx == null) return;
        BufferedReader br = new BufferedReader(new InputStreamReader(openKb(ctx, "kb_a.txt", "kb_a.txt"), "UTF-8"), 65536);
        ArrayList<String> t = new ArrayList<String>(1400);
        ArrayList<String> a = new ArrayList<String>(1400);
        ArrayList<String> k = new ArrayList<String>(1400);
        String line;
        while ((line = br.readLine()) != null) {
            // Only empty lines are skipped; a line without tabs still becomes a row with an empty
            // key and an empty answer (see split3).
            if (line.length() == 0) continue;
            String[] p = split3(line);
            t.add(p[0]); k.add(p[1]); a.add(unesc(p[2]));
        }
        br.close();
        TITLES = t.toArray(new String[0]);
        KEYS = k.toArray(new String[0]);
        ANSWERS = a.toArray(new String[0]);
        buildKpost();
    }

    /** 意图倒排：KEYS 里逗号分隔的意图词（清洗后 ≥2 字且非泛词）→ 答案下标，命中后直接给打分加分。 */
    private static void buildKpost() {
        HashMap<String, int[]> buf = new HashMap<String, int[]>(4096);
        HashMap<String, int[]> cnt = new HashMap<String, int[]>(4096);
        for (int i = 0; i < KEYS.length; i++) {
            // Each comma-separated word is cleaned, then kept only if it has at least 2 characters
            // and is not in STOP.
            String[] ws = KEYS[i].split(",");
            for (String raw : ws) {
                String w = clean(raw);
                if (w.length() < 2 || STOP.contains(w)) continue;
                int[] c = cnt.get(w);
                // cnt keeps the fill length in a one-element array so it can be bumped in place;
                // buf keeps a list that starts at 4 slots and doubles when full.
                if (c == null) { c = new int[]{0}; cnt.put(w, c); buf.put(w, new int[4]); }
                int[] list = buf.get(w);
                if (c[0] >= list.length) { list = Arrays.copyOf(list, list.length * 2); buf.put(w, list); }
                list[c[0]++] = i;
            }
        }
        HashMap<String, int[]> out = new HashMap<String, int[]>(cnt.size() * 2);
        for (Map.Entry<String, int[]> e : cnt.entrySet()) {
            // Trims every list to its filled length so the index holds no unused slots.
            out.put(e.getKey(), Arrays.copyOf(buf.get(e.getKey()), e.getValue()[0]));
        }
        kpost = out;
    }

    private static void loadQuestions(Context ctx) throws Exception {
        if (ctx == null) return;
        BufferedReader br = new BufferedReader(new InputStreamReader(openKb(ctx, "kb_q.txt", "kb_q.txt"), "UTF-8"), 131072);
        ArrayList<String> qs = new ArrayList<String>(120000);
        ArrayList<Integer> qi = new ArrayList<Integer>(120000);
        String line;
        while ((line = br.readLine()) != null) {
            // lastIndexOf lets the question text itself contain tabs. "退款\t12" gives question "退款"
            // for answer 12; a missing tab, or a tab at position 0 (empty question), skips the
            // line.
            int tab = line.lastIndexOf('\t');
            if (tab <= 0) continue;
            String q = line.substring(0, tab);
            int idx;
            // A non-numeric index silently drops the line.
            try { idx = Integer.parseInt(line.substring(tab + 1)); } catch (Exception ex) { continue; }
            if (idx < 0 || idx >= TITLES.length) continue;   // 防答案下标越界
            qs.add(q); qi.add(idx);
        }
        br.close();
        QUESTIONS = qs.toArray(new String[0]);
        QCOUNT = QUESTIONS.length;
        QIDX = new int[QCOUNT];
        for (int i = 0; i < QCOUNT; i++) QIDX[i] = qi.get(i);
        groupByAnswer();   // 先按答案聚桶（义相似阶段遍历用）
        buildPost();       // 再建二元组倒排（只读 QUESTIONS）
    }

    /** 把每条问法按所属答案聚成 CSR（第一遍计数→前缀和→第二遍填入） */
    private static void groupByAnswer() {
        int n = TITLES.length;
        int[] cnt = new int[n + 1];
        // cnt[n] is never incremented; the array is sized n + 1 only so the prefix loop can read
        // it.
        for (int i = 0; i < QCOUNT; i++) cnt[QIDX[i]]++;
        AOFF = new int[n + 1];
        int s = 0;
        // Prefix sum: counts [2,0,3] give AOFF [0,2,2,5]; bucket 1 is empty because AOFF[1] ==
        // AOFF[2].
        for (int i = 0; i <= n; i++) { AOFF[i] = s; if (i < n) s += cnt[i]; }
        int[] fill = new int[n];
        ALIST = new int[QCOUNT];
        for (int i = 0; i < QCOUNT; i++) {
            int a = QIDX[i];
            // fill[a] is the next free slot in bucket a, so questions keep their file order inside
            // each bucket.
            ALIST[AOFF[a] + fill[a]] = i;
            fill[a]++;
        }
    }

    private static void buildPost() {
        HashMap<String, int[]> buf = new HashMap<String, int[]>(65536);
        HashMap<String, int[]> cnt = new HashMap<String, int[]>(65536);   // [0] = 当前长度
        for (int i = 0; i < QUESTIONS.length; i++) {
            String q = QUESTIONS[i];
            // 唯一二元组即可，重复词条不放大索引
            for (int j = 0; j + 1 < q.length(); j++) {
                String bg = q.substring(j, j + 2);
                int[] c = cnt.get(bg);
                // len is read before a new entry is created, so a bigram seen for the first time
                // starts at length 0.
                int len = c == null ? 0 : c[0];
                if (c == null) { c = new int[]{0}; cnt.put(bg, c); buf.put(bg, new int[4]); }
                int[] list = buf.get(bg);
                // Grows the list before writing, so list[len] is always in range.
                if (len >= list.length) { list = Arrays.copyOf(list, list.length * 2); buf.put(bg, list); }
                // Questions are visited in increasing i, so checking only the last element is
                // enough. In "卡卡卡", "卡卡" occurs at j=0 and j=1; the second time the list already
                // ends with i, so it is skipped.
                if (len == 0 || list[len - 1] != i) { list[len] = i; c[0] = len + 1; }   // 同一条问法对同一二元组只记一次
            }
        }
        // 收紧到实际长度
        HashMap<String, int[]> out = new HashMap<String, int[]>(cnt.size() * 2);
        for (Map.Entry<String, int[]> e : cnt.entrySet()) {
            out.put(e.getKey(), Arrays.copyOf(buf.get(e.getKey()), e.getValue()[0]));
        }
        post = out;
    }

    // ---------- 查询 ----------
    /** 返回 [分数Double, 标题String, 答案String, 匹配问法String（无则为标题）, 次高分Double]；无命中/未就绪返回 null。 */
    static Object[] hit(String query) {
        if (!loaded || QUESTIONS.length == 0 || query == null) return null;
        // cq keeps polite tails and is used for intent-word matching; the stripped q is used for
        // bigrams.
        String cq = clean(query);
        String q = stripTails(cq);
        // Fewer than 2 characters yields no bigram, so there is nothing to score.
        if (q.length() < 2) return null;

        HashSet<String> qb = bigrams(q);
        HashMap<Integer, Integer> votes = new HashMap<Integer, Integer>(512);
        for (String bg : qb) {
            int[] list = post.get(bg);
            if (list == null) continue;
            // Only the first 4000 entries of a list vote; lists are ascending, so for very common
            // bigrams only the lowest-numbered questions are counted.
            int lim = Math.min(list.length, 4000);
            for (int i = 0; i < lim; i++) {
                Integer qq = votes.get(list[i]);
                // After this loop, votes maps each question to the number of distinct query
                // bigrams it shares.
                votes.put(list[i], qq == null ? 1 : qq + 1);
            }
        }
        // 召回候选答案下标：① 二元组字面面值 ≥2 的问法所属答案（短查询不限）；② 意图词命中（查询串里出现的意图词对应答案）
        HashSet<Integer> cand = new HashSet<Integer>(256);
        for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // A 3-character query has only 2 bigrams, so a single shared bigram is enough; longer
            // queries need at least two.
            if (e.getValue() >= 2 || q.length() <= 3) cand.add(QIDX[e.getKey()]);
        }
        int[] iscore = new int[TITLES.length];
        for (Map.Entry<String, int[]> e : kpost.entrySet()) {
            // Substring test against the cleaned query; iscore counts how many intent words hit
            // each answer, capped at 400 answers per word.
            if (cq.contains(e.getKey())) {
                int[] ai = e.getValue();
                int lim = Math.min(ai.length, 400);
                for (int i = 0; i < lim; i++) { iscore[ai[i]]++; cand.add(ai[i]); }
            }
        }
        if (cand.isEmpty()) return null;

        // 每个候选答案为自己的问法簇算义相似；再与标题文本义相似加权；意图命中额外加分
        int qn = qb.size();
        // qn is at least 1, because q has at least 2 characters, so the divisions below never
        // divide by zero; second tracks the runner-up score.
        int best = -1, bestQ = -1; double bestWhole = 0, second = 0;
        for (int ai : cand) {
            // 1) 找出该答案下与查询义相似度最大的一条问法
            int bq = -1; double qs = 0;
            for (int li = AOFF[ai]; li < AOFF[ai + 1]; li++) {
                int i = ALIST[li];
                HashSet<String> qjb = bigrams(stripTails(clean(QUESTIONS[i])));
                if (qjb.isEmpty()) continue;
                int inter = 0;
                for (String g : qjb) if (qb.contains(g)) inter++;
                // Dice coefficient: with 4 query bigrams and 6 question bigrams, 3 shared gives
                // 6/10 = 0.6.
                double s = (double) (2 * inter) / (double) (qn + qjb.size());
                if (s > qs) { qs = s; bq = i; }
            }
            // 2) 与标题文本（剥离客套尾巴）义相似
            String atext = stripTails(clean(TITLES[ai]));
            HashSet<String> ab = bigrams(atext);
            int ainter = 0;
            for (String g : ab) if (qb.contains(g)) ainter++;
            // A title that cleans to fewer than 2 characters has no bigrams and scores 0.
            double as = ab.isEmpty() ? 0 : (double) (2 * ainter) / (double) (ab.size() + qn);
            // 3) 意图命中：关联答案得强力 boost（每个意图命中 +0.8，封顶 1.0）
            double intent = Math.min(1.0, iscore[ai] * 0.8);
            // 4) 综合（义 0.52·qs + 面值 0.12 + 标题 0.28 + 意图 0.36）
            // tq is the share of query bigrams that appear in the title (字面交集，供查询覆盖率计算).
            double tq = (double) ainter / (double) qn;
            // For example, qs 0.6, tq 0.5, as 0.4 and one intent hit (0.8) give 0.312 + 0.06 +
            // 0.112 + 0.288 = 0.772; with the bonuses below the total can exceed 1.
            double whole = qs * 0.52 + tq * 0.12 + as * 0.28 + intent * 0.36;
            // 5) 主体错配惩罚：问法开头附近的主体词标题里没有、标题却谈别的主体 → 降级
            if (subjectConflict(q, TITLES[ai])) whole *= 0.6;
            // 6) 语义保底：义相似极高时，核心语义基本对上，字面后缀差异不致误配
            if (qs >= 0.95) whole += 0.30;
            else if (qs >= 0.85) whole += 0.12;
            // A tie does not replace the current best, so the earlier candidate in set iteration
            // order wins; a displaced best becomes the runner-up.
            if (whole > bestWhole) { second = bestWhole; best = ai; bestQ = bq; bestWhole = whole; }
            else if (whole > second) second = whole;
        }
        // bestWhole starts at 0, so best stays -1 only if every candidate scored 0.
        if (best < 0 || bestWhole < WEAK) return null;
        // bestQ stays -1 when no question in the bucket shared a bigram, and the title is returned
        // as the matched text.
        return new Object[]{Double.valueOf(bestWhole), TITLES[best], ANSWERS[best], bestQ >= 0 ? QUESTIONS[bestQ] : TITLES[best], Double.valueOf(second)};
    }

    // ---------- 意图邻居（相关话题）：用“实义对”重叠度找不同子主题的标题，而非同题重述 ----------

    private static final String GEN_CHARS = "说问答讲喊了的是吗呢吧啊呀我你他她它们这那就还也";  // 寒暄/助词，相关邻居里基本无价值

    private static final String[] STOP2 = new String[]{
            "客户", "代理", "新人", "怎么", "什么", "如何", "咋办", "能不", "不能", "可以", "一个",
            "他们", "自己", "说是", "的时", "时候", "这个", "那个", "没有", "还有", "就是", "不是",
            "要不", "么办", "的问", "问题", "一句", "句话"};

    /** 去掉 STOP2 泛词二元组后的二元组，用来衡量主题重叠 */
    private static HashSet<String> contentBigrams(String s) {
        // STOP2 entries are two-character strings, so they are removed from the bigram set
        // directly.
        HashSet<String> all = bigrams(s);
        for (String sw : STOP2) all.remove(sw);
        return all;
    }

    /** 实义二元组：两个字都不是功能/寒暄字，且与主体词不互相包含。 */
    private static boolean meaningfulBg(String g) {
        // Only exact bigrams qualify; longer or shorter strings are rejected.
        if (g.length() != 2) return false;
        for (int i = 0; i < g.length(); i++) {
            if (GEN_CHARS.indexOf(g.charAt(i)) >= 0) return false;   // 含寒暄/助词字 → 虚
        }
        // A bigram equal to a subject word, or contained in a longer one such as 家里人, is treated
        // as non-meaningful.
        for (String su : SUBJ) {
            if (g.contains(su) || su.contains(g)) return false;
        }
        return true;
    }

    /** 用同一 kb_a.txt，找与当前询问“相关但不同主题”的其它标题。
     * 关键：需要有“实义”二元组重叠（不单靠功能字）。
     * @return 最多 maxN 条标题（从高到低，只有足够相关才出） */
    static List<String> neighbors(String query, int maxN) {
        List<String> out = new ArrayList<String>();
        // The length check uses the raw query, before cleaning.
        if (!loaded || query == null || query.length() < 2) return out;
        String q = clean(query);
        q = stripTails(q);
        HashSet<String> qb = contentBigrams(q);
        if (qb.isEmpty()) return out;   // 全是泛词，不硬凑“相关”
        // 与主体大类同向：问法里有主体词就偏好同向、惩罚跨主题
        String subj = null;
        // The first match in SUBJ order wins, not the earliest occurrence in the query.
        for (String su : SUBJ) if (q.contains(su)) { subj = su; break; }
        List<Object[]> cand = new ArrayList<Object[]>();
        for (int i = 0; i < TITLES.length; i++) {
            // Raw equality with the uncleaned query, so a query that is exactly a title excludes
            // that title.
            if (TITLES[i].equals(query)) continue;
            HashSet<String> tb = contentBigrams(stripTails(clean(TITLES[i])));
            if (tb.isEmpty()) continue;
            int common = 0, meaningful = 0;
            for (String g : tb) {
                if (qb.contains(g)) {
                    common++;
                    if (meaningfulBg(g)) meaningful++;
                }
            }
            // 必须有足够“实义”重叠（排除只靠功能字对上的闲聊）
            if (common < 2 || meaningful < 1) continue;
            // 按公式 2·交/(|查询|+|标题|)，分母给全部实义二元组
            double score = (double) (2 * common) / (double) (qb.size() + tb.size());
            // 跨主体惩罚：候选标题不含查询的主体词则扣分，含则加分
            if (subj != null) {
                // Uses the raw title text. A score of 0.40 without the subject drops to 0.18,
                // which the cutoff below then rejects.
                if (!TITLES[i].contains(subj)) score -= 0.22;
                else score += 0.10;
            }
            // For example, common 3 with 5 query and 6 title bigrams gives 6/11 ≈ 0.545, which is
            // kept.
            if (score < 0.26 || score > 0.66) continue;   // 太疏远滤掉；太相似（几乎同一题）也滤掉
            cand.add(new Object[]{Double.valueOf(score), TITLES[i]});
        }
        // Sorts by descending score, so the strongest candidates get to claim places first.
        Collections.sort(cand, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) {
                return Double.compare(((Double) y[0]).doubleValue(), ((Double) x[0]).doubleValue());
            }
        });
        // 去掉“近似重复”的标题：相同，或相互包含（换几个字/末尾缀词算同题，别全部展示）
        for (Object[] c : cand) {
            String t = (String) c[1];
            boolean dup = false;
            for (String chosen : out) {
                // Compared only against titles already chosen, so of two containing titles the
                // higher-scored one is kept.
                if (chosen.equals(t) || chosen.contains(t) || t.contains(chosen)) { dup = true; break; }
            }
            if (!dup) out.add(t);
            // The size check runs after the add, so maxN of 0 or less still returns one title when
            // any candidate exists.
            if (out.size() >= maxN) break;
        }
        return out;
    }

    // ---------- 主体词（用于一致性/错配判断）----------
    private static final String[] SUBJ = new String[]{
            "客户", "代理", "新人", "摆摊", "地推", "后台", "佣金", "团队", "家里人", "工厂",
            "学生", "老人", "快递", "激活", "实名", "退款", "售后"};

    /** 主体错配检测：问法开头附近出现某主体词，而候选标题不含它、却谈着别的主体 → true */
    private static boolean subjectConflict(String q, String answer) {
        for (String subj : SUBJ) {
            int pos = q.indexOf(subj);
            // Positions refer to the cleaned, tail-stripped query; a subject starting after index
            // 8 is ignored.
            if (pos < 0 || pos > 8) continue;            // 主体词须在问法开头附近（角度）
            // 标题不谈这个主体，却谈着别的主体 → 主语错配（方向/角度相反）
            if (!answer.contains(subj)) {
                // Returns true only when the title names some other subject; a title naming no
                // subject at all is not a conflict.
                for (String o : SUBJ) if (o != subj && answer.contains(o)) return true;
            }
        }
        return false;
    }

    private static HashSet<String> bigrams(String s) {
        HashSet<String> r = new HashSet<String>(Math.max(4, s.length()));
        // A string of n characters gives at most n-1 distinct bigrams; fewer than 2 characters
        // gives an empty set.
        for (int i = 0; i + 1 < s.length(); i++) r.add(s.substring(i, i + 2));
        return r;
    }

    /** 问法尾部客套语不参与打分（避免“怎么办呢”之类稀释语义） */
    private static final String[] TAILS = new String[]{
            "怎么办呢","怎么办","咋办","怎么处理","咋整","怎么弄","怎么搞","咋弄","怎么说","咋说",
            "怎么回","咋回","怎么回答","怎么答","怎么讲","咋讲","怎么跟他说","怎么跟客户说",
            "如何应对","怎么应对","帮我看看","求助","是什么意思","啥意思","怎么办啊","咋办啊",
            "有办法吗","有啥办法","能教我吗","在线等","求回复","谢谢","请问","问一下","我想问","我想知道"};

    private static String stripTails(String q) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String t : TAILS) {
                // The length guard always leaves at least 2 characters. Tails are retried until
                // none match: "退款怎么办谢谢" loses "谢谢", then "怎么办", leaving "退款". Array order matters:
                // "怎么办呢" is listed before "怎么办" so it is removed whole.
                if (q.endsWith(t) && q.length() > t.length() + 1) {
                    q = q.substring(0, q.length() - t.length());
                    changed = true;
                    break;
                }
            }
        }
        return q;
    }

    private static String clean(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops whitespace and the listed full- and half-width punctuation, and lowercases the
            // rest, so "A，b" becomes "ab".
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') continue;
            if ("，。？！；：、“”‘’（）【】《》…—,.?!;:\"'()[]<>-".indexOf(c) >= 0) continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    // ---------- kb_a.txt 三列切分：标题 \t 意图词 \t 答案(转义) ----------
    private static String[] split3(String line) {
        int t1 = line.indexOf('\t');
        // "T\tk1,k2\tbody" splits into [T, k1,k2, body]; with no tab the result is [line, "", ""];
        // any further tabs stay inside the answer column.
        int t2 = t1 < 0 ? -1 : line.indexOf('\t', t1 + 1);
        String a = t1 < 0 ? line : line.substring(0, t1);
        String b = t1 < 0 ? "" : (t2 < 0 ? line.substring(t1 + 1) : line.substring(t1 + 1, t2));
        String c = t2 < 0 ? "" : line.substring(t2 + 1);
        return new String[]{a, b, c};
    }

    /** \n → 换行、\t → Tab、\\ → 反斜杠 */
    private static String unesc(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash, or an unknown escape such as a backslash followed by x,
            // is copied through unchanged.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n') { out.append('\n'); i++; continue; }
                if (n == 't') { out.append('\t'); i++; continue; }
                if (n == '\\') { out.append('\\'); i++; continue; }
            }
            out.append(c);
        }
        return out.toString();
    }
}
