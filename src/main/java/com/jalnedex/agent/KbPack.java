/*
 * Keeps a knowledge base of two text files under the app's files directory in step with a remote
 * package. remoteVersion probes each host's kb.json in turn and leaves the chosen host and
 * advertised MD5 in static fields, which updateIfNeeded reads right after, so the probe must
 * precede the download. An update fetches kb.zip as six resumable ranged segments or as one
 * stream, checks the MD5 when one was given, extracts only the two text files and then writes
 * ver.txt. A static busy flag lets one update run at a time.
 */
package com.jalnedex.agent;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 在线知识库增量 + 断点 + 多线程：
 *
 *   • 检查只拉 kb.json。
 *   • 真要升级才下 kb.zip（区间多线程，6 段并发，每段失败只重试那段）。
 *   • 断点续传：part 文件 + meta 记录每段完成情况。
 *   • 整包 MD5 校验，不匹配直接丢弃。
 *   • 解压后覆盖 kb_a.txt / kb_q.txt 并写 ver.txt。
 *
 * 接口按 HOSTS 顺序探测，取第一个可达的 host。
 */
final class KbPack {
    static final String TAG = "YF_KBPACK";
    // 下载接口多地址（互为备份）；设了 yf.host 就只用那一个。
    static final String[] HOSTS = System.getProperty("yf.host") != null
            ? new String[] { System.getProperty("yf.host") } : new String[] {
            "https://www.kbsite.example",
            "https://kbsite.example",
            "https://dl.kbsite.example"
    };
    static final String MANIFEST = "https://www.kbsite.example/kb.json";
    // 当前使用的 host（通过 HOSTS 探测得到）
    private static String host = HOSTS[0];
    /**
     * Reset to empty at the start of each host probe, so it always reflects the last host probed;
     * it stays empty when kb.json has no md5 field, and then the checksum check is skipped.
     */
    private static String remoteMd5 = "";

    private static String readText(File f) throws Exception {
        java.io.FileInputStream fi = new java.io.FileInputStream(f);
        try { return readStream(fi); } finally { fi.close(); }
    }

    /**
     * Reads until read returns 0 or -1, then decodes all the bytes at once as UTF-8, so multi-byte
     * characters are never split across buffers.
     */
    private static String readStream(java.io.InputStream is) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        return new String(bo.toByteArray(), "UTF-8");
    }

    private KbPack() {}

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "kb");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    static File fileA(Context c) { return new File(dir(c), "kb_a.txt"); }
    static File fileQ(Context c) { return new File(dir(c), "kb_q.txt"); }
    static File verFile(Context c) { return new File(dir(c), "ver.txt"); }

    /** 已装版本；无/损坏返 0。 */
    static int installed(Context c) {
        try {
            // Files smaller than 4096 or 65536 bytes count as not installed, so a truncated
            // extraction reports 0; a missing or non-numeric ver.txt also ends in the catch and
            // returns 0.
            if (!fileA(c).exists() || !fileQ(c).exists()) return 0;
            if (fileA(c).length() < 4096 || fileQ(c).length() < 65536) return 0;
            return Integer.parseInt(readText(verFile(c)).trim());
        } catch (Throwable t) { return 0; }
    }

    /**
     * 远端版本（轻操作，需要访问网络）。
     * 按 HOSTS 顺序探测，取第一个返 ver>0 的，并更新 host + remoteMd5。
     * 返 0 表示全部 host 都不通。
     */
    static int remoteVersion() {
        for (int i = 0; i < HOSTS.length; i++) {
            int v = remoteVersionOn(HOSTS[i]);
            // Only a positive version counts as reachable, so a host whose kb.json has no parsable
            // "ver" is skipped like one that is down.
            if (v > 0) { host = HOSTS[i]; return v; }
        }
        return 0;
    }

    private static int remoteVersionOn(String base) {
        remoteMd5 = "";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/kb.json").openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent", "JalnedexAgent");
            // The JSON is scanned by hand: for {"ver": 12,"md5":"AB"} the scan finds the "ver"
            // key, steps past the colon and the space, and collects digits to get 12. A minus sign
            // or any non-digit leaves an empty substring, parseInt throws, and the catch returns
            // 0.
            String s = readStream(c.getInputStream()); // {"ver":N,"md5":"..."}
            int k = s.indexOf("\"ver\"");
            if (k < 0) return 0;
            int p = s.indexOf(':', k) + 1;
            while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++;
            int e = p;
            while (e < s.length() && Character.isDigit(s.charAt(e))) e++;
            int v = Integer.parseInt(s.substring(p, e));
            // 顺带取 md5，用于拉 zip 后校验
            int mi = s.indexOf("\"md5\"");
            if (mi >= 0) {
                // q1 is the opening quote after the colon that follows the md5 key and q2 the
                // closing one; the value is lowercased to match the lowercase hex produced by
                // md5Of.
                int q1 = s.indexOf('"', s.indexOf(':', mi) + 1), q2 = q1 < 0 ? -1 : s.indexOf('"', q1 + 1);
                if (q1 > 0 && q2 > q1) remoteMd5 = s.substring(q1 + 1, q2).trim().toLowerCase();
            }
            return v;
        } catch (Throwable t) { return 0; }
        finally { if (c != null) c.disconnect(); }
    }

    private static boolean busy = false;

    /**
     * 需要时静默更新（在后台线程调）。
     * 远端探测会顺访 HOSTS[0]、HOSTS[1]、HOSTS[2]，直到找到可达的。
     */
    static boolean updateIfNeeded(Context c) {
        return updateIfNeeded(c, 0);
    }

    /**
     * @param minVersion 调用方声明“至少要高于这个 ver”。
     *                  取 max(已装版本, minVersion) 去远端版本比较：
     *                  - 远端 > max → 下载升级；
     *                  - 远端 ≤ max → 什么也不做。
     */
    static boolean updateIfNeeded(Context c, int minVersion) {
        // Check and set happen under the class lock, so a concurrent caller returns false at once
        // instead of starting a second download; the finally clears the flag on every exit path.
        synchronized (KbPack.class) { if (busy) return false; busy = true; }
        try {
            int remote = remoteVersion();
            // Example: installed 5 and minVersion 7 give local 7, so remote 7 does nothing and
            // remote 8 downloads.
            int local = Math.max(installed(c), minVersion);
            if (remote <= 0 || remote <= local) return false;   // 已是最新/探测失败
            Log.i(TAG, "new kb ver=" + remote + " local=" + local);
            File zip = new File(dir(c), "kb.zip");
            if (!download(host + "/kb.zip?v=" + remote, zip)) return false;
            // md5Of returns an empty string when the file cannot be read, which never equals a
            // non-empty remoteMd5, so a read failure also drops the zip.
            if (!remoteMd5.isEmpty() && !remoteMd5.equals(md5Of(zip))) {
                Log.i(TAG, "md5 mismatch, drop"); zip.delete(); return false;
            }
            if (!unzip(zip, dir(c))) return false;
            // ver.txt is written only after unzip reports both files extracted, so installed()
            // never reports the new version for a partial extraction.
            java.io.FileOutputStream vf = new java.io.FileOutputStream(verFile(c));
            vf.write(String.valueOf(remote).getBytes("UTF-8")); vf.close();
            zip.delete();
            Log.i(TAG, "kb updated to " + remote);
            return true;
        } catch (Throwable t) { Log.i(TAG, "update skip " + t); return false; }
        finally { busy = false; }
    }

    /**
     * 阻塞式升级接口。
     *
     * @return 1=成功升级到新版本 / 0=已是最新无需更新 / -1=远端探测失败 / -2=下载或校验失败
     */
    static int upgradeNow(Context c) {
        // The remote probe runs here to pick the return code and again inside updateIfNeeded; -2
        // also results when another update holds the busy flag.
        int remote = remoteVersion();
        if (remote <= 0) return -1;
        int local = Math.max(installed(c), KbIndex.builtinVersion(c));
        if (remote <= local) return 0;
        boolean ok = updateIfNeeded(c, KbIndex.builtinVersion(c));
        return ok ? 1 : -2;
    }

    /** 当前词库出处中文描述。
     * <p>规则：PACK_VER > 0 → 升级包（如 "升级包 v100"）；否则为内置。 */
    static String sourceWord(Context c) {
        // Depends only on KbIndex.PACK_VER, not on the files installed() checks.
        if (KbIndex.PACK_VER > 0) return "升级包 v" + KbIndex.PACK_VER;
        return "随 App 内置";
    }

    // 单线程整文件下载（兜底）。
    private static boolean fetchOne(String url, File out) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "JalnedexAgent");
            // Only a plain 200 is accepted, and success requires more than 65536 bytes written, so
            // a short or empty body is rejected.
            if (c.getResponseCode() != 200) return false;
            InputStream is = c.getInputStream();
            FileOutputStream fo = new FileOutputStream(out);
            byte[] b = new byte[65536]; int n;
            try { while ((n = is.read(b)) > 0) fo.write(b, 0, n); } finally { fo.close(); is.close(); }
            return out.length() > 65536;
        } catch (Throwable t) { return false; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable x) {} }
    }

    // Range 请求拿总长度（服务器不支持就返 -1）
    private static long probeSize(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "JalnedexAgent");
            c.setRequestProperty("Accept-Encoding", "identity");
            // Asks for a single byte; a reply such as "bytes 0-0/12345" yields 12345 from after
            // the slash. A 200 reply, a missing header or a non-numeric total such as "*" returns
            // -1 and leads to the single-stream path.
            c.setRequestProperty("Range", "bytes=0-0");
            if (c.getResponseCode() != 206) return -1;
            String cr = c.getHeaderField("Content-Range");
            if (cr == null) return -1;
            int i = cr.indexOf('/'); if (i <= 0) return -1;
            return Long.parseLong(cr.substring(i + 1).trim());
        } catch (Throwable t) { return -1; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable x) {} }
    }

    private static final int SEG = 6;

    // 自适应入口：≤256KB 单线程；>256KB 用 6 段。多段失败再退单线程兜底。
    private static boolean download(String url, File out) {
        long total = probeSize(url);
        // Sizes of 256 KiB or less, and -1 from a failed probe, go straight to fetchOne; a failed
        // multi-segment attempt falls through to it as well.
        if (total > 256 * 1024L) {
            if (fetchMulti(url, out, total)) return out.length() > 65536;
            Log.i(TAG, "kb multi download fail, fallback single");
        }
        return fetchOne(url, out);
    }

    // 多段并发拉 url → out。支持断点续传（meta 记录每段状态）。
    // 6 段中任一段 3 次尝试仍失败 → 返 false 让上层 fallback 单线程。
    private static boolean fetchMulti(final String url, final File out, final long total) {
        final File part = new File(out.getAbsolutePath() + ".part");
        final File meta = new File(out.getAbsolutePath() + ".part.meta");
        // Segment length is rounded up: for total 1,000,000 each segment is 166,667 bytes, and the
        // last runs from 833,335 to min(1,000,000, 1,000,002) - 1 = 999,999.
        final long seg = (total + SEG - 1) / SEG;
        final boolean[] done = new boolean[SEG];
        // 续传：part 存在 + 大小对 + meta 可读 → 用 meta 标记
        boolean resume = false;
        // The meta file holds three lines, "v1", the total and six 0/1 flags; resuming needs all
        // three to match and the part file at the full preallocated length, otherwise every flag
        // is cleared and the part is recreated.
        if (part.exists() && part.length() == total && meta.exists()) try {
            String[] lines = readText(meta).trim().split("\\n");
            if (lines.length >= 3 && "v1".equals(lines[0].trim())
                    && Long.parseLong(lines[1].trim()) == total
                    && lines[2].trim().length() == SEG) {
                for (int i = 0; i < SEG; i++) done[i] = (lines[2].charAt(i) == '1');
                resume = true;
                Log.i(TAG, "kb resume " + lines[2].trim());
            }
        } catch (Throwable t) { /* meta 损坏 → 当新下 */ }
        if (!resume) {
            for (int i = 0; i < SEG; i++) done[i] = false;
            part.delete(); meta.delete();
            // Preallocating the part to the full length lets each thread seek to its own region
            // independently and makes the length checks on resume and at the end meaningful.
            try { java.io.RandomAccessFile r = new java.io.RandomAccessFile(part, "rw"); r.setLength(total); r.close(); }
            catch (Throwable t) { return false; }
        }
        final Thread[] ths = new Thread[SEG];
        for (int i = 0; i < SEG; i++) {
            if (done[i]) continue;
            final int idx = i;
            final long from = i * seg;
            final long to = Math.min(total, from + seg) - 1;
            ths[i] = new Thread(new Runnable() { public void run() {
                // Marks an empty range as finished without a request.
                if (from > to) { synchronized (done) { done[idx] = true; } return; }
                for (int attempt = 0; attempt < 3; attempt++) {
                    HttpURLConnection c = null;
                    java.io.RandomAccessFile r = null;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(8000); c.setReadTimeout(20000);
                        c.setRequestProperty("User-Agent", "JalnedexAgent");
                        // 关压缩，防 Content-Range 对不上
                        c.setRequestProperty("Accept-Encoding", "identity");
                        c.setRequestProperty("Range", "bytes=" + from + "-" + to);
                        // Anything but 206 means the server ignored the range and would send the
                        // whole file from byte 0, which written at offset from would corrupt the
                        // part; the throw counts as one failed attempt.
                        if (c.getResponseCode() != 206) throw new Exception("no range " + c.getResponseCode());
                        java.io.InputStream is = c.getInputStream();
                        r = new java.io.RandomAccessFile(part, "rw");
                        r.seek(from);
                        byte[] b = new byte[65536]; int n;
                        long pos = from;
                        while (pos <= to && (n = is.read(b)) > 0) {
                            // Clamps the write at the segment end: with pos 100, n 65536 and to
                            // 50000 it writes min(65635, 50000) - 100 + 1 = 49901 bytes, so no
                            // byte spills into the next segment.
                            int wr = (int) (Math.min(pos + n - 1, to) - pos + 1);
                            r.write(b, 0, wr); pos += wr;
                        }
                        is.close();
                        // A stream that ends before to leaves the segment unfinished, and the next
                        // attempt rewrites it from its start; after three attempts the flag stays
                        // false.
                        if (pos > to) {
                            // Locking on done serialises the flag update and the meta rewrite, so
                            // the meta always lists every segment finished so far and a later call
                            // fetches only the rest.
                            synchronized (done) {
                                done[idx] = true;
                                // 写 meta：v1\n$total\n0/1 串
                                StringBuilder b2 = new StringBuilder();
                                b2.append("v1\n"); b2.append(total).append('\n');
                                for (int i2 = 0; i2 < SEG; i2++) b2.append(done[i2] ? '1' : '0');
                                try { writeText(meta, b2.toString()); } catch (Throwable t) {}
                            }
                            return;
                        }
                    } catch (Throwable t) {
                        if (attempt == 2) Log.i(TAG, "kb seg " + idx + " fail " + t);
                    } finally {
                        if (r != null) try { r.close(); } catch (Throwable x) {}
                        if (c != null) try { c.disconnect(); } catch (Throwable x) {}
                    }
                }
            }});
            ths[i].start();
        }
        // Already finished segments have no thread, hence the null check; joining before reading
        // done makes the threads' flag writes visible here.
        for (int i = 0; i < SEG; i++) if (ths[i] != null) try { ths[i].join(); } catch (Throwable t) {}
        for (int i = 0; i < SEG; i++) if (!done[i]) return false;
        if (part.length() != total) return false;
        // Any older kb.zip is removed before the rename; the meta is deleted only when the rename
        // succeeds, so a failure here can still resume.
        if (out.exists() && !out.delete()) return false;
        boolean ok = part.renameTo(out);
        if (ok) meta.delete();
        return ok;
    }

    private static void writeText(File f, String s) throws Exception {
        java.io.FileOutputStream fo = new java.io.FileOutputStream(f);
        try { fo.write(s.getBytes("UTF-8")); } finally { fo.close(); }
    }

    /**
     * Produces 32 lowercase hex characters, two per digest byte; any error returns an empty
     * string.
     */
    private static String md5Of(File f) {
        java.io.FileInputStream fi = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            fi = new java.io.FileInputStream(f);
            byte[] b = new byte[65536]; int n;
            while ((n = fi.read(b)) > 0) md.update(b, 0, n);
            byte[] d = md.digest(); StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Throwable t) { return ""; }
        finally { if (fi != null) try { fi.close(); } catch (Exception e) {} }
    }

    /** 解压 kb_a.txt / kb_q.txt 到 dest（覆盖）。只取这两个文件。 */
    private static boolean unzip(File zip, File dest) {
        ZipInputStream zi = null;
        boolean gotA = false, gotQ = false;
        try {
            zi = new ZipInputStream(new FileInputStream(zip));
            ZipEntry e;
            while ((e = zi.getNextEntry()) != null) {
                String n = e.getName();
                // Entry names containing '/' are skipped, and of the rest only the two exact names
                // are extracted.
                if (n.indexOf('/') >= 0) continue;       // 放弃带路径的
                if (!"kb_a.txt".equals(n) && !"kb_q.txt".equals(n)) continue;
                // Each file is written to a .tmp sibling and then renamed over the target, so a
                // failed write leaves the old file in place.
                File tmp = new File(dest, n + ".tmp");
                FileOutputStream fo = new FileOutputStream(tmp);
                byte[] b = new byte[65536]; int k;
                try { while ((k = zi.read(b)) > 0) fo.write(b, 0, k); } finally { fo.close(); }
                File dst = new File(dest, n);
                if (dst.exists()) dst.delete();
                if (!tmp.renameTo(dst)) return false;
                if ("kb_a.txt".equals(n)) gotA = true; else gotQ = true;
            }
        } catch (Throwable t) { return false; }
        finally { if (zi != null) try { zi.close(); } catch (Exception e) {} }
        // Both names must be seen; a zip holding only one replaces that file but still returns
        // false, so ver.txt is left unchanged.
        return gotA && gotQ;
    }
}
