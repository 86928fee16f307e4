/*
 * Static readers for CPU frequency, temperature and memory, using sysfs files through num and text
 * and ActivityManager memory info. Every reader catches failures and returns a fallback: 0, or -1
 * for temperature. tempC also sets the shared static flag lastTempIsBattery and resets it on each
 * call, so the flag is only meaningful right after that call.
 */
package com.jalnedex.agent;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

/** 逐核 CPU、整机均值、热传感器、内存 —— 全部走 sysfs/只读接口，不起进程。 */
final class Sys {
    private Sys() {}

    /**
     * At least 2 even if fewer processors are reported; reads for cores that do not exist fail and
     * are skipped.
     */
    static final int CORES = Math.max(2, Runtime.getRuntime().availableProcessors());

    /** CPU 频率负载 0..1（可读核的 cur 之和 / max 之和）。 */
    static float cpuLoad() {
        // Takes the ratio of summed frequencies, so faster cores weigh more: 1000/2000 and
        // 500/1000 give 1500/3000 = 0.5. The file units cancel out.
        long cur = 0, max = 0;
        for (int i = 0; i < CORES; i++) {
            long c = num("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq", -1);
            long m = num("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq", -1);
            if (c > 0 && m > 0) { cur += c; max += m; }
        }
        if (max <= 0) return 0f;
        float v = (float) cur / max;
        return v < 0 ? 0 : (v > 1 ? 1f : v);
    }

    /**
     * Average current frequency over readable cores, divided by 1000: cores at 1800000 and 1200000
     * give 1500. Returns 0 if no core is readable.
     */
    static int curMhz() {
        long cur = 0; int n = 0;
        for (int i = 0; i < CORES; i++) {
            long c = num("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq", -1);
            if (c > 0) { cur += c; n++; }
        }
        return n == 0 ? 0 : (int)(cur / n / 1000);
    }

    static boolean lastTempIsBattery = false;

    /** SoC 温度（整数 °C）；读不到返回 -1。找不到 SoC 传感器时退回电池温度，并置 lastTempIsBattery。 */
    static int tempC() {
        lastTempIsBattery = false;
        // 按 zone 类型名挑 CPU/SoC 传感器
        File[] zones = new File("/sys/class/thermal").listFiles();
        // listFiles returns null if the directory is unreadable. The first matching zone with a
        // plausible reading wins, in whatever order the listing gives.
        if (zones != null) for (File z : zones) {
            if (!z.getName().startsWith("thermal_zone")) continue;
            String type = text(z.getAbsolutePath() + "/type").toLowerCase();
            if (type.contains("cpu") || type.contains("soc") || type.contains("ap")
                    || type.contains("tsens") || type.contains("mtktscpu")) {
                long raw = num(z.getAbsolutePath() + "/temp", -1);
                // Readings in millidegrees are divided down (45000 gives 45), plain degrees from
                // 21 to 109 are kept, and any other value moves on to the next zone.
                if (raw > 20000 && raw < 110000) return (int)(raw / 1000);
                if (raw > 20 && raw < 110) return (int) raw;
            }
        }
        // 最后兜底：电池温度（单位 0.1°C）
        long batt = num("/sys/class/power_supply/battery/temp", -1);
        // Battery readings are in tenths of a degree, so 350 gives 35; only values above 5 °C and
        // below 80 °C are accepted.
        if (batt > 50 && batt < 800) { lastTempIsBattery = true; return (int)(batt / 10); }
        return -1;
    }

    /** 内存占用 %（0-100）；拿不到返回 0。 */
    static int memPct(Context ctx) {
        if (ctx == null) return 0;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.totalMem <= 0) return 0;
            // Used share of total memory, rounded: 8 GB total with 3 GB available gives 62.5,
            // which rounds to 63.
            return (int) Math.round(100.0 * (mi.totalMem - mi.availMem) / mi.totalMem);
        } catch (Throwable ignored) { return 0; }
    }

    /** 可用内存 MB；拿不到返回 0。 */
    static int memFreeMb(Context ctx) {
        if (ctx == null) return 0;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Available bytes are converted to MiB by integer division.
            return (int)(mi.availMem / (1024L * 1024L));
        } catch (Throwable ignored) { return 0; }
    }

    /** 总内存 GB；拿不到返回 0。 */
    static int memTotalGb(Context ctx) {
        if (ctx == null) return 0;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.totalMem <= 0) return 0;
            // Rounds to the nearest GiB, so 7.6 GiB reports 8.
            return (int) Math.round(mi.totalMem / (1024.0 * 1024 * 1024));
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * Parses the file's first line, trimmed, as a long; a missing file, an empty file or
     * non-numeric text returns fb.
     */
    private static long num(String path, long fb) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(path));
            String s = r.readLine();
            if (s == null) return fb;
            return Long.parseLong(s.trim());
        } catch (Throwable t) { return fb; }
        finally { if (r != null) try { r.close(); } catch (Exception ignore) {} }
    }

    private static String text(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // A single read of at most 64 bytes; anything longer is cut off, and failure or an
            // empty read gives "".
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
        } catch (Throwable t) { return ""; }
        finally { if (in != null) try { in.close(); } catch (Exception ignore) {} }
    }
}
