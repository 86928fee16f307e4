package com.jalnedex.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 端侧模型客户端：按当前档位向本机 llama-server（127.0.0.1:PORT）发流式请求。
 *
 *   auto(智能档) : 由 resolve 按手机内存挑实际档位
 *   lite(省电版) : 不调模型，走内置答案库（不占空间）
 *   1.7b / 4b / 8b / 14b / 32b : 显式选自己要的那一档
 *   std / 2b / pro             : 旧档位名的兼容映射
 *
 * 缓存按 (档位|问题|参考事实|历史各条) 键，档位变化自动失效。
 */
final class Ai {

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private Ai() {}

    static final String MODEL = "Qwen3-4B";
    static final int PORT = 8085;

    // ── 档位定义 ──
    //   索引 0 = 智能档（auto）；后续按内存从小到大。
    static final String[][] TIERS = {
        // { key,      名,    说明 / 模型,                                             minRamGB, 空间 }
        {"auto",    "智能档", "自动挑最合适的",                                        "0", "按手机内存自动选"},
        {"lite",    "省电版", "内置答案库",                                            "1", "0M，不占空间"},
        {"1.7b",    "轻量档", "Qwen3-1.7B",                                           "3", "1.0G"},
        {"4b",      "标准档", "Qwen3-4B",                                             "5", "2.3G"},
        {"8b",      "增强档", "Qwen3-8B",                                             "8", "4.7G"},
        {"14b",     "旗舰档", "Qwen3-14B",                                            "12","8.4G"},
        {"32b",     "顶配档", "Qwen3-32B",                                            "20","18.4G"},
    };

    /**
     * Normalised on every read, so a legacy or unknown name stored here still maps to a valid key.
     */
    static String tier = "auto";     // 用户选的档位（auto/lite/1.7b/4b/…）
    /**
     * Read only when tier is auto; resolve overwrites it, and activeKey falls back to 4b while it
     * is null.
     */
    static String effTier = "4b";    // auto 解析后的实际档位

    /** 归一化（兼容旧档名）。 */
    static String normTier(String t) {
        // Null or empty counts as auto, and any other unrecognised key also falls back to auto
        // rather than failing.
        if (t == null || t.isEmpty()) return "auto";
        if ("std".equals(t) || "2b".equals(t)) return "4b";
        if ("pro".equals(t)) return "8b";
        for (String[] m : TIERS) if (m[0].equals(t)) return t;
        return "auto";
    }
    static boolean isAuto() { return "auto".equals(normTier(tier)); }

    /** 按手机内存自动选档。 */
    static String autoKey(int ramGB) {
        // Each threshold sits above the tier's minRamGB column. For example, 7 GB gives 4b (which
        // needs 5), and 3 GB gives lite rather than 1.7b.
        if (ramGB >= 12) return "8b";
        if (ramGB >= 6)  return "4b";
        if (ramGB >= 4)  return "1.7b";
        return "lite";
    }

    /** 当前实际模型档位 key（用户选的若是 auto，则取 effTier）。 */
    static String key() { return activeKey(); }
    /**
     * Reads the minRamGB column of the active row; parseInt succeeds because every row stores a
     * plain integer string there.
     */
    static int minRam() { return Integer.parseInt(TIERS[tierIndex()][3]); }    // 当前档位所需内存
    /**
     * Compares raw keys without normTier, so a legacy name such as std returns 0.
     */
    static int minRamOf(String k) {  // 任一档位所需内存，未知档位为 0
        for (String[] m : TIERS) if (m[0].equals(k)) return Integer.parseInt(m[3]);
        return 0;
    }
    /** 按本机内存解析 auto。 */
    static void resolve(int ramGB) {
        // An explicit choice is copied through unchanged, so effTier mirrors the real tier after
        // this call; for example, tier=pro gives effTier=8b.
        String t = normTier(tier);
        effTier = "auto".equals(t) ? autoKey(ramGB) : t;
    }
    static String activeKey() {
        String t = normTier(tier);
        // In auto mode the result comes from effTier, which is itself normalised and defaults to
        // 4b before resolve has stored a value.
        return "auto".equals(t) ? normTier(effTier == null ? "4b" : effTier) : t;
    }
    /** 当前实际档位在 TIERS 中的索引，找不到时为 1（省电版）。 */
    static int tierIndex() { String k = activeKey(); for (int i=0;i<TIERS.length;i++) if (TIERS[i][0].equals(k)) return i; return 1; }
    static int tierLevel() { // 0=省电(不调模型) 1=1.7B~8B 2=14B+
        int i = tierIndex();
        // Index 0 (auto) and 1 (lite) map to level 0, indexes 2 to 4 (1.7b, 4b, 8b) map to 1, and
        // 5 and up (14b, 32b) map to 2.
        return i <= 1 ? 0 : (i>=5 ? 2 : 1);
    }
    /** 档位短名（胶囊/标签）。auto 时区分智能档。 */
    static String tierName() { return isAuto() ? "智能档" : TIERS[tierIndex()][1]; }
    /** 档位"速度词"：不报数字、不比大小，只说这档干什么快不快。 */
    static String speedWord() { int i=tierIndex(); return i<=1?"最省电":i<=3?"又快又够用":i<=5?"答得细一点":"最细最慢"; }
    static String tierModel() { return TIERS[tierIndex()][2]; }
    static String modelLabel() { return tierIndex()<=1 ? "内置答案库" : TIERS[tierIndex()][2]; }

    static String tierSummary() {
        // In auto mode the summary names the resolved row's model column; for example, 7 GB after
        // resolve shows the 4b row.
        if (isAuto()) return "智能档 · 现在用 " + tierModel();
        return tierName() + " · " + modelLabel();
    }

    /** 固定返回 2。 */
    static int powerTier() { return 2; }

    // 上一次"是否在线"的真实结果。
    private static boolean lastOk = false;
    /**
     * Returns the last probe result or the last successful stream without touching the network.
     */
    static boolean lastKnownOk() { return lastOk; }
    /**
     * Stays 0 until the first real probe or successful stream.
     */
    private static long lastCheck = 0;
    static long lastCheckAt() { return lastCheck; }

    /** 连 AI：省电版永远离线；其它档连不通 1.2s 内失败。 */
    private static long lastProbe = 0;
    static boolean available() {
        // Level-0 tiers never open a socket; they clear lastProbe so the first call after a switch
        // to a model tier probes at once.
        if (tierLevel() == 0) { lastOk = false; lastProbe = 0; return false; }
        long now = System.currentTimeMillis();
        // 探测结果缓存 20s，期间不重连。
        if (now - lastProbe < 20_000) return lastOk;
        lastProbe = now;
        // Reset before connecting, so any exception leaves the result false.
        lastOk = false;
        java.net.Socket s = new java.net.Socket();
        // A bare TCP connect with a 1200 ms timeout only shows that something is listening on the
        // port.
        try { s.connect(new java.net.InetSocketAddress("127.0.0.1", PORT), 1200); lastOk = true; }
        catch (Exception e) { android.util.Log.i("YF_AI", "probe fail "+e); }
        finally { try { s.close(); } catch (Exception ig) {} }
        // Updated only on a real probe.
        lastCheck = now;
        return lastOk;
    }

    // ── 自动选"分析档 vs 说话档" ──
    // 问题里带"怎么说/怎么回/话术/…"时走说话档：用 SYS_TALK，并把问题包装成"帮我写能直接发的话"。
    private static boolean wantTalk(String q) {
        if (q == null) return false;
        // Uses a plain substring match against a fixed phrase list. Any hit switches to SYS_TALK
        // and rewrites the user message, so a question containing 怎么办 also goes to talk mode.
        for (String k : new String[]{"怎么说","怎么回","咋说","咋回","话术","怎么答","怎么讲","怎么开口","怎么跟他","怎么跟客户","发什么","怎么回复","怎么聊","复制","咋整","怎么办","咋办","怎么弄","怎么处理","怎么应对","怎么说服"}) if (q.contains(k)) return true;
        return false;
    }

    /** 清空推理缓存。 */
    static void clearCache() {
        // Locks CACHE like every other access, because the map is in access order and even get
        // reorders it.
        synchronized (CACHE) { CACHE.clear(); }
    }

    /**
     * onText receives the whole text so far, never a delta, and may fire many times; each
     * askStream call ends with onDone or onFail.
     */
    interface Cb {
        void onText(String full);
        void onDone(String full);
        void onFail();
    }

    /** 对话轮（role 为 "user"/"assistant"；content 纯文本）。 */
    static final class Turn {
        /**
         * role is written into the JSON without esc, so it must be a plain role name.
         */
        final String role, content;
        Turn(String r, String c) { role = r; content = c; }
        public String toString() { return role + ":" + content; }
    }

    // LRU 缓存（最多 40 条）：重复问直接命中。
    // key = 档位|问题|参考事实|历史各条（retry 时再加随机后缀），value = 完整回答。
    private static final java.util.LinkedHashMap<String,String> CACHE =
        new java.util.LinkedHashMap<String,String>(16, 0.75f, true) {
            // Access order plus this override evicts the least recently read or written entry once
            // a 41st key is inserted.
            protected boolean removeEldestEntry(java.util.Map.Entry<String,String> eldest) {
                return size() > 40;
            }
        };

    /** 流式调用（/v1/chat/completions stream=true）。最快每 90ms 给 onText 一次完整累积文本。
        请求失败、非 200 或回答为空时回调 onFail。 */
    static void askStream(final String prompt, final String ragContext, final Cb cb) {
        // Single-turn call with no history and retry off.
        askStream(prompt, ragContext, null, cb, false);
    }
    static void askStream(final String prompt, final String ragContext, final java.util.List<Turn> history, final Cb cb) {
        askStream(prompt, ragContext, history, cb, false);
    }
    /** retry=true：绕过缓存 + 加"换种说法"暗示——强制拿到一条不同于上一条的新话。 */
    static void askStream(final String prompt, final String ragContext, final java.util.List<Turn> history, final Cb cb, final boolean retry) {
        // The history turns enter the key, so a cached answer is reused only when tier, prompt,
        // facts and the earlier turns all match.
        final String cacheKey = key() + "|" + prompt + "|" + (ragContext==null?"":ragContext) + "|"
                + history + (retry?("|r"+(System.nanoTime()%100000)):"");
        synchronized (CACHE) {
            String hit = CACHE.get(cacheKey);
            // A hit replays the stored text on the caller's thread as one onText and one onDone,
            // with no network access.
            if (hit != null) { cb.onText(hit); cb.onDone(hit); return; }
        }
        HttpURLConnection http = null;
        try {
            // system：调用方覆盖优先，否则按说话档/分析档选。
            boolean talk = wantTalk(prompt);
            // Feeds only the token cap and the log line.
            int power = powerTier();
            StringBuilder msgs = new StringBuilder("[");
            msgs.append("{\"role\":\"system\",\"content\":\"").append(esc(
                    sysOverride != null ? sysOverride : (talk ? SYS_TALK : SYS_ANALYSIS))).append("\"}");
            // 多轮：从最近往前取，总长不超过 260 字、最多 3 条。
            if (history != null && !history.isEmpty()) {
                java.util.List<Turn> picked = new java.util.ArrayList<Turn>();
                int budget = 260;
                // Walks backward with a 260-char budget. For turns of 100, 120 and 50 chars
                // (newest last), it takes 50 and then 120, leaving 90, so the 100-char turn stops
                // the loop and two turns are sent.
                for (int i = history.size()-1; i >= 0; i--) {
                    Turn t = history.get(i);
                    int len = t.content==null?0:t.content.length();
                    if (len > budget) break; // 放不下就丢掉更早的，保最近
                    budget -= len;
                    picked.add(0, t); // 插到前头，保持从老到新
                    if (picked.size()>=3) break;
                }
                for (Turn t : picked) {
                    msgs.append(",{\"role\":\"").append(t.role).append("\",\"content\":\"").append(esc(t.content)).append("\"}");
                }
            }
            // Talk mode embeds the question twice in a fixed template that asks for a
            // ready-to-send message.
            String userMsg = talk ? ("我要发给客户，帮我写：客户说「" + prompt + "」或者场景：" + prompt + "。给我能直接发的话。") : prompt;
            if (retry) userMsg += "\n（换一条：别跟上一条重复，换个说法，更短，只要最有用的那一句和一个动作。）";
            // Facts are added only when the message plus the full facts stay under 500 chars, and
            // are then cut to 260. A 100-char message with 300 chars of facts gets the first 260;
            // with 450 chars of facts it gets none.
            if (ragContext != null && !ragContext.isEmpty() && userMsg.length() + ragContext.length() < 500)
                userMsg += "\n\n（可参考的事实，别照抄句式，只挑能用的，没有的数字别写）：" + ragContext.substring(0, Math.min(ragContext.length(), 260));
            // Every free-text part goes through esc, because the JSON is assembled by string
            // concatenation.
            msgs.append(",{\"role\":\"user\",\"content\":\"").append(esc(userMsg)).append("\"}]");
            // 说话档 150、分析档 120 个 token；powerTier 为 0 时压到 90。说话档温度 0.6，分析档 0.72。
            int chatMax = talk ? 150 : 120;
            if (power == 0) chatMax = Math.min(chatMax, 90);
            float temp = talk ? 0.6f : 0.72f;
            // cache_prompt:true 让 llama-server 复用相同前缀的 prefill；enable_thinking:false 关掉思考输出。
            String payload = "{\"messages\":"+msgs+",\"temperature\":"+temp+",\"top_p\":0.9,\"top_k\":40,\"max_tokens\":"+chatMax+",\"stream\":true,\"cache_prompt\":true,\"chat_template_kwargs\":{\"enable_thinking\":false}}";
            http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/v1/chat/completions").openConnection();
            http.setRequestMethod("POST");
            // A refused or slow connect throws within 1.5 s and ends in onFail.
            http.setConnectTimeout(1500);
            http.setReadTimeout(180000);   // 流式：首字前要等 prefill，静默 180s 才算卡死
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = http.getOutputStream();
            os.write(payload.getBytes("UTF-8"));
            os.flush(); os.close();
            // Blocks until the headers arrive; any non-200 status ends the call without reading
            // the body.
            int code = http.getResponseCode();
            android.util.Log.i("YF_AI", "stream http " + code + " talk=" + talk + " tier=" + power);
            if (code != 200) { cb.onFail(); return; }
            BufferedReader r = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
            StringBuilder full = new StringBuilder();
            String line; long lastCb = 0;
            while ((line = r.readLine()) != null) {
                // Lines with the data: prefix are stripped of it; other non-empty lines still
                // reach pick, which returns null when they lack a content key.
                if (line.startsWith("data:")) line = line.substring(5).trim();
                else if (line.length()==0) continue;
                if ("[DONE]".equals(line)) break;
                // Takes the first content value in the chunk, so each delta is read without full
                // JSON parsing; chunks with no or empty content are skipped.
                String delta = pick(line, "\"content\":\"");
                if (delta == null || delta.length()==0) continue;
                full.append(delta);
                long t = System.currentTimeMillis();
                // Throttled to at most one callback per 90 ms (the first delta fires at once
                // because lastCb starts at 0). Text arriving in the last window reaches the caller
                // only through onDone.
                if (t - lastCb > 90) { cb.onText(full.toString()); lastCb = t; }
            }
            try { r.close(); } catch (Exception ig) {}
            String finalText = full.toString().trim();
            // Whitespace-only output counts as failure and is never cached.
            if (finalText.isEmpty()) { cb.onFail(); return; }
            synchronized (CACHE) { CACHE.put(cacheKey, finalText); }
            // A completed stream also marks the server reachable, which refreshes what lastKnownOk
            // and lastCheckAt report.
            lastOk = true; lastCheck = System.currentTimeMillis();
            cb.onDone(finalText);
        } catch (Throwable t) {
            android.util.Log.i("YF_AI", "stream err " + t);
            cb.onFail();
        } finally { if (http != null) http.disconnect(); }
    }

    /** 从裸 JSON 行里按"key":" 取值，处理转义；不带 org.json 全文解析。 */
    private static String pick(String json, String key) {
        // Returns null only when the key is absent. Otherwise it collects chars up to the first
        // unescaped quote, or to the end of the string if there is none.
        int start = json.indexOf(key); if (start < 0) return null;
        int i = start + key.length();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (i < json.length()) {
            int next = i + 1;
            char c = json.charAt(i);
            if (escaped) {
                switch (c) {
                    // An escaped r is dropped, n and t become real characters, and any other
                    // escaped char such as a quote or backslash is kept literally.
                    case 'n': sb.append('\n'); break; case 't': sb.append('\t'); break;
                    case 'r': break; case 'u':
                        // \\uXXXX：够 4 位才解析，解析失败也跳过这 4 位
                        if (next + 3 < json.length()) {
                            int end = next + 4;
                            try { sb.append((char) Integer.parseInt(json.substring(next, end), 16)); } catch (Exception e) {}
                            next = end;
                        }
                        break;
                    default: sb.append(c);
                }
                escaped = false;
                i = next;
                continue;
            }
            if (c == '\\') { escaped = true; i = next; continue; }
            // An unescaped quote closes the value.
            if (c == '"') break;
            sb.append(c);
            i = next;
        }
        return sb.toString();
    }

    // 说话档 system：先点出客户在意什么，再给能照抄的原话和一个马上能做的动作，70 字以内。
    private static final String SYS_TALK =
        "你是卖卡老手，给新人写能直接发客户的话。先用一句大白话点出客户真正在意什么；"
        + "再用「」给一到两句能照抄发微信的原话，像人说的，不像广告；最后一句给个马上能做的动作。"
        + "70 字以内，不写标签、不写英文、不写\"首先其次\"。/no_think";

    /**
     * Used for every prompt that wantTalk does not match, unless sysOverride is set.
     */
    private static final String SYS_ANALYSIS =
        "你是带徒弟的卖卡师傅，只教两件事：怎么引流、怎么把客户聊成单。禁止科普行业、禁止讲原理、禁止说\"号卡是什么\"。每次回答固定三块：\n先去做什么（一个今天就能做完的动作）\n可以这么说（「」里给能直接发微信的原话）\n别这么做（一句最常见的错）。动作要具体到：去哪、加几个人、发什么。价格佣金时效一律说\"以后台公示为准\"，绝不编。3-5 句、100 字以内。/no_think";

    /**
     * 调用方想完全接管 system prompt 时设这个；非 null 时流式路径用它整段替换 SYS_TALK / SYS_ANALYSIS。
     */
    static String sysOverride = null;

    // ── 转义工具 ──
    private static String esc(String s) {
        // Null becomes an empty string, so a turn with null content sends an empty message.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 32);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': break;
                case '\t': b.append("\\t"); break;
                // Combined with the dropped carriage return, every control char below 0x20 is
                // either escaped or replaced by a space, so none reaches the JSON raw.
                default:   if (c < 0x20) b.append(' '); else b.append(c);
            }
        }
        return b.toString();
    }

}
