/*
 * Runs a local inference server as a child process on loopback PORT and downloads the model files
 * it needs. State queries combine a port probe, the starting flag and whether a model file
 * resolves into codes 0 to 3, cached in statics so UI calls stay cheap. A start resolves a model
 * file (saved path, then chosen tier, then a fallback tier), spawns the packaged binary, polls the
 * port for up to 90 seconds, then calls EngineService.start and fires a warmup request. Downloads
 * read a JSON manifest, probe mirror lines for Range support and speed, fetch 8 MiB chunks in
 * parallel with a resumable bitmap in a .meta file, and fall back to a single-line transfer when
 * needed. The result must match the expected size and begin with the GGUF magic before it is
 * renamed into place; start, stop and download entry points are static synchronized, so they
 * exclude each other.
 */
package com.jalnedex.agent;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** 手机本机推理引擎：自带的 llama-server（CLI）跑在本机 127.0.0.1。 */
final class Engine {

    /**
     * Callback for start(): onState receives the state text after a successful start, onFail
     * receives the error message; both run on the yf-engine-start worker thread, not the main
     * thread.
     */
    interface Cb { void onState(String st); void onFail(String reason); }

    /**
     * Loopback port used by the port probe, the spawned command line, the warmup request and the
     * shutdown request, so one value keeps all of them in step.
     */
    static final int PORT = 8085;
    private static final String TAG = "YF_ENG";
    /**
     * Browser-style User-Agent sent with manifest and model download requests.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /** 模型清单地址，依次尝试；设了 yf.host 就只用那一个。 */
    private static final String[] MANIFEST = System.getProperty("yf.host") != null
        ? new String[] { System.getProperty("yf.host") + "/model.json" } : new String[] {
        "https://www.models.example/model.json",
        "https://models.example/model.json",
        "https://dl.models.example/model.json"
    };

    /**
     * Handle of the engine process spawned here; null before a spawn and after stop, a timeout or
     * a failed start. Volatile because start threads and stop callers both read it.
     */
    private static volatile Process proc;
    /**
     * True while a start is in progress; the state queries report 2 while it is set, and each
     * return path of the start code clears it.
     */
    private static volatile boolean starting = false;
    /**
     * Last start failure message; doStartBody clears it when a spawn begins and returns it on each
     * failure.
     */
    private static volatile String lastError = "";

    private Engine() {}

    static String lastError() { return lastError; }

    /** 引擎进程是不是还活着。 */
    static boolean alive(Process p) { // exitValue 抛异常 = 还没结束 = 活着
        // exitValue throws IllegalThreadStateException while the process still runs, so returning
        // normally means it has exited; any other throwable is also counted as alive.
        try { p.exitValue(); return false; }
        catch (IllegalThreadStateException e) { return true; }
        catch (Throwable t) { return true; }
    }

    /** 端口通不通，= 引擎在不在跑。短超时，别让 UI 久等。 */
    static boolean portUp() {
        // A new socket per probe; the finally closes it whether or not the connect succeeded.
        Socket s = new Socket();
        // Only a TCP connect to loopback within 900 ms is checked, no HTTP request is made; a
        // refused or timed-out connect is logged and counts as down.
        try { s.connect(new InetSocketAddress("127.0.0.1", PORT), 900); return true; }
        catch (Exception e) { Log.i(TAG, "portUp fail " + e); return false; }
        finally { try { s.close(); } catch (Exception ignore) {} }
    }

    /** 缓存的引擎状态：cachedState() 只做廉价判断，真正的状态由后台线程刷新。 */
    private static volatile int stCache = -1;
    /**
     * Wall-clock time of the last cache write; cachedState trusts stCache for 4 seconds after it.
     */
    private static volatile long stAt = 0;
    /**
     * Start time of the last background refresh; refreshState skips a new probe within 1.5 s of
     * it.
     */
    private static volatile long lastAsync = 0;

    /** 立刻读取当前状态，不探测端口。第一次没缓存就先返回"正在启动"，后台去探测。 */
    static int cachedState(final android.content.Context ctx) {
        // Codes returned here and by state(): 3 running, 2 starting, 1 model present but not
        // running, 0 no model.
        long now = System.currentTimeMillis();
        // A fresh cache wins: within 4 s of the last write the cached code is returned as is,
        // whatever it is.
        if (stCache >= 0 && now - stAt < 4000) return stCache;
        // A start in progress overrides a stale cache.
        if (starting) return 2;
        java.io.File mf = modelFile(ctx);
        // A zero-length file counts as no model, the same test modelFile applies.
        boolean hasModel = mf != null && mf.length() != 0;
        // Without a model file, 0 is returned without probing, even if a stale cache said 3.
        if (!hasModel) return 0;
        // With no cache yet, a background probe is started and 2 is shown meanwhile; that probe
        // writes the real code into stCache.
        if (stCache < 0) { refreshState(ctx, null); return 2; }   // 首次：先显示"启动中"，稍后由后台探测刷新
        // A stale cache keeps 3 only if it was 3; any other stale value becomes 1, since a model
        // exists and no start runs. Example: cache 0 from 10 s ago and a model now downloaded
        // gives 1.
        return stCache == 3 ? 3 : 1;
    }

    /** 在后台线程刷新状态缓存，完成后在主线程跑 after；1.5 秒内重复调用只跑 after。 */
    static void refreshState(final android.content.Context ctx, final Runnable after) {
        // The worker holds the application context, so an activity passed in is not kept by the
        // thread.
        final android.content.Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        // Throttle: within 1.5 s of the last refresh no probe runs, but after is still posted to
        // the main thread, so a caller always gets its callback.
        if (now - lastAsync < 1500) { if (after != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(after); return; }
        // The timestamp is taken before the thread starts, so callers in the same window are
        // throttled even while the first probe is still running.
        lastAsync = now;
        new Thread(new Runnable() { public void run() {
            int s;
            // Same precedence as state(): an open port beats the starting flag, which beats the
            // file check.
            if (portUp()) s = 3;
            else if (starting) s = 2;
            else { java.io.File mf = modelFile(app); s = (mf != null && mf.length() > 0) ? 1 : 0; }
            // Written from the worker thread; the fields are volatile, so cachedState on the main
            // thread sees the new value.
            stCache = s; stAt = System.currentTimeMillis();
            // after runs on the main looper, so it may update UI.
            if (after != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(after);
        }}, "yf-engine-state").start();
    }

    /**
     * Blocking version: the port probe can take up to 900 ms, so it belongs off the main thread;
     * it refreshes stCache on every branch except the starting one.
     */
    static int state(android.content.Context ctx) { // 会探测端口，给后台线程用
        if (portUp()) { stCache = 3; stAt = System.currentTimeMillis(); return 3; }
        // While starting, the cache is left alone, so cachedState keeps deferring to the starting
        // flag.
        if (starting) return 2;
        java.io.File mf = modelFile(ctx);
        int s = (mf != null && mf.length() > 0) ? 1 : 0;
        stCache = s; stAt = System.currentTimeMillis();
        return s;
    }

    /**
     * Maps cachedState codes to labels: 3 running, 2 starting, 1 downloaded but idle, anything
     * else not downloaded.
     */
    static String stateText(android.content.Context ctx) {
        switch (cachedState(ctx)) { case 3: return "运行中"; case 2: return "正在启动"; case 1: return "已下载，没在跑"; default: return "还没下载模型"; }
    }

    /** 外部存储里的应用专用模型目录。 */
    static java.io.File modelDir(android.content.Context ctx) { java.io.File d = new java.io.File(ctx.getExternalFilesDir(null), "models"); if (!d.exists()) d.mkdirs(); return d; }

    /** 内部存储里的模型目录。 */
    static java.io.File innerDir(android.content.Context ctx) { java.io.File d = new java.io.File(ctx.getFilesDir(), "models"); if (!d.exists()) d.mkdirs(); return d; }

    /** 按文件名找已下好的模型：先找内部目录，再找外部目录；都没有返回 null。 */
    static java.io.File findModel(android.content.Context ctx, String fileName) {
        // Internal storage is checked first, so a copy there shadows one in the external
        // directory; empty files are ignored in both.
        java.io.File inner = new java.io.File(innerDir(ctx), fileName);
        if (inner.exists() && inner.length() > 0) return inner;
        java.io.File ext = new java.io.File(modelDir(ctx), fileName);
        return (ext.exists() && ext.length() > 0) ? ext : null;
    }

    /**
     * Chooses where a download of size bytes goes.
     */
    static java.io.File targetDir(android.content.Context ctx, long size) { // 默认放内部存储
        try {
            // Free bytes on the internal model directory's volume; any StatFs failure falls
            // through to the external directory.
            long free = new android.os.StatFs(innerDir(ctx).getAbsolutePath()).getAvailableBytes();
            // Internal is used when the size is unknown (≤ 0) or more than 2 GiB stay free after
            // the download. Example: size 5 GiB needs free above 7 GiB.
            if (size <= 0 || free > size + (2L * 1024 * 1024 * 1024)) return innerDir(ctx); // 内部存储下完还要剩 2G
        } catch (Throwable ign) {}
        // Reached when internal room is short or StatFs failed.
        return modelDir(ctx); // 内部空间不够就放外部目录
    }

    /** 档位 key → 模型文件名；未知回退 4b。 */
    static String fileNameFor(String k) {
        // Linear lookup in FILES by tier key.
        for (String[] f : FILES) if (f[0].equals(k)) return f[1];
        // Unknown keys, including "auto" and "lite", map to the 4b file name.
        return "qwen3-4b-q4_k_m.gguf";
    }

    /** 用户选定的档位；没选或选了 auto/lite 时用 Ai.key()。 */
    static String modelKey(android.content.Context ctx) {
        // "model_key" in the "yfagent" prefs holds the user's tier choice; download() resets it to
        // empty after each successful download.
        String k = ctx.getSharedPreferences("yfagent", 0).getString("model_key", "");
        // Empty, "auto" and "lite" all defer to Ai.key().
        if (k == null || k.isEmpty() || "auto".equals(k) || "lite".equals(k)) return Ai.key();
        return k;
    }

    /** 选定档的显示名。 */
    static String modelName(android.content.Context ctx) {
        String k = modelKey(ctx);
        return nameOf(k);
    }

    /**
     * Display name from column 2 of Ai.TIERS; an unknown key gets the 4B label.
     */
    static String nameOf(String k) {
        for (String[] t : Ai.TIERS) if (t[0].equals(k)) return t[2];
        return "Qwen3-4B";
    }

    /** 实际在跑的档的显示名。 */
    static String runningName(android.content.Context ctx) { return nameOf(runningKey(ctx)); }

    /** 实际用的档和选定档不一样时为 true。 */
    static boolean usingFallback(android.content.Context ctx) { return !runningKey(ctx).equals(modelKey(ctx)); }

    /**
     * True as soon as any tier file in FILES is present in either directory.
     */
    static boolean haveAnyModel(android.content.Context ctx) {
        for (String[] f : FILES) if (findModel(ctx, f[1]) != null) return true;
        return false;
    }

    /**
     * The tier goes through fileNameFor, so an unknown tier checks the 4b file.
     */
    static boolean haveModel(android.content.Context ctx, String tier) {
        return findModel(ctx, fileNameFor(tier)) != null;
    }

    /** 要跑的模型文件：保存的路径优先，其次选定档，再次替代档。 */
    static java.io.File modelFile(android.content.Context ctx) {
        // A saved absolute "model_path" has top priority while that file exists and is non-empty;
        // otherwise it is ignored.
        SharedPreferences sp = ctx.getSharedPreferences("yfagent", 0);
        String p = sp.getString("model_path", "");
        if (p != null && !p.isEmpty()) {
            java.io.File f = new java.io.File(p);
            if (f.exists() && f.length() > 0) return f;
        }
        // 选定档优先，没有就用 fallbackKey() 给的档
        java.io.File sel = findModel(ctx, fileNameFor(modelKey(ctx)));
        // Chosen tier's file, searched internal then external.
        if (sel != null) return sel;
        String fk = fallbackKey(ctx);
        // The switch away from the chosen tier is logged with both keys.
        if (fk != null) { java.io.File fb = findModel(ctx, fileNameFor(fk)); if (fb != null) { Log.i(TAG, "model fallback " + modelKey(ctx) + " -> " + fk); return fb; } }
        // null means nothing usable: doStartBody reports the model as not downloaded and
        // cachedState reports 0.
        return null;
    }

    /** 选定档没下时的替代档：先挑内存够用的最大的已下档，没有再挑任何已下的档。 */
    static String fallbackKey(android.content.Context ctx) {
        // A ram value ≤ 0 is taken as unknown and disables the memory filter below.
        int ram = Sys.memTotalGb(ctx);
        // Largest first, so the first match in each pass is the biggest tier.
        String[] order = {"32b", "14b", "8b", "4b", "1.7b"};
        // Pass one skips the chosen tier and returns the largest downloaded tier whose Ai.minRamOf
        // is within ram. Example: ram 8 with 8b and 1.7b downloaded returns 8b when minRamOf("8b")
        // ≤ 8.
        for (String k : order) { if (k.equals(modelKey(ctx))) continue; if (ram <= 0 || Ai.minRamOf(k) <= ram) { if (findModel(ctx, fileNameFor(k)) != null) return k; } }
        // Pass two ignores memory, so any downloaded tier, largest first, beats returning nothing.
        for (String k : order) { if (k.equals(modelKey(ctx))) continue; if (findModel(ctx, fileNameFor(k)) != null) return k; }
        // null only when no tier other than the chosen one has a file.
        return null;
    }

    /** 实际要跑的档：modelFile() 对应的档，对不上就当选定档。 */
    static String runningKey(android.content.Context ctx) {
        // Works backward from the resolved file to its tier.
        java.io.File mf = modelFile(ctx);
        if (mf == null) return modelKey(ctx);
        String[] order = {"32b", "14b", "8b", "4b", "1.7b"};
        // Matches by absolute path against each tier's findModel result; a saved model_path under
        // another name or directory matches none.
        for (String k : order) { java.io.File c = findModel(ctx, fileNameFor(k)); if (c != null && c.getAbsolutePath().equals(mf.getAbsolutePath())) return k; }
        // No match falls back to the chosen key, so usingFallback reports false in that case.
        return modelKey(ctx);
    }

    /** 在后台线程启动引擎，结果回调 cb。 */
    static void start(final android.content.Context ctx, final Cb cb) {
        // The application context goes to the worker so no activity is held.
        final android.content.Context app = ctx.getApplicationContext();
        // Set before the thread exists, so state queries show 2 at once.
        starting = true;
        new Thread(new Runnable() { public void run() {
            String fail = doStart(app);
            // onState gets stateText, which reads the cache that doStartBody just set to 3 on
            // success.
            if (cb != null) { if (fail == null) cb.onState(stateText(app)); else cb.onFail(fail); }
        }}, "yf-engine-start").start();
    }

    /** 同步启动：成功返回 null，失败返回错误信息。 */
    static synchronized String doStart(android.content.Context ctx) {
        // Something already listening counts as success without checking which model it runs.
        if (portUp()) { starting = false; return null; }
        return doStartBody(ctx);
    }

    /** 引擎已在跑且用的就是选定档就不动它；否则停当前再跑选定档。 */
    static synchronized String doStartForce(android.content.Context ctx) {
        // 引擎已在跑且用的恰是选定档：直接用，不停不重启
        if (portUp()) {
            // runningKey is derived from how the model file resolves now, not from the process
            // that is listening.
            String chosen = modelKey(ctx);
            String running = runningKey(ctx);
            // Reuse only when the running tier equals the chosen tier; the cache is marked
            // running.
            if (chosen != null && chosen.equals(running)) { starting = false; stCache = 3; return null; }
            // 端口在跑但不是选定档：停掉，确保旧引擎死透再起新的
            stopAndWait(6000);
        }

        // Reached when nothing listens or after a mismatched engine was stopped and waited on.
        return doStartBody(ctx);
    }

    /**
     * Shared spawn path; both callers hold the class lock, so two spawns cannot overlap.
     */
    private static String doStartBody(android.content.Context ctx) {
        java.io.File modelFile = modelFile(ctx);
        // Without a model file it fails before touching any process.
        if (modelFile == null) { starting = false; lastError = "这档的模型还没下载"; return lastError; }

        // Too little memory against Ai.minRam() only logs; the start goes ahead.
        int need = Ai.minRam(), haveMem = Sys.memTotalGb(ctx);
        if (need > 0 && haveMem > 0 && haveMem < need)
            Log.i(TAG, "tier " + Ai.activeKey() + " 建议 " + need + "G，本机 " + haveMem + "G，按用户选择照样启动");

        // The engine executable ships as a .so, so it sits in nativeLibraryDir; a missing file
        // fails before spawning.
        java.io.File bin = new java.io.File(ctx.getApplicationInfo().nativeLibraryDir, "libllamabin.so");
        if (!bin.exists()) { starting = false; lastError = "App 里没带运行文件（安装包不完整）"; return lastError; }
        // Set again because doStart callers other than start() may not have set it; the old error
        // is cleared.
        starting = true; lastError = "";
        try {
            int nproc = Runtime.getRuntime().availableProcessors();
            // Cores minus one, clamped to 2..8. Example: 8 cores gives 7, 4 cores gives 3, 12
            // cores gives 8, 2 cores gives 2.
            int threads = Math.max(2, Math.min(8, nproc - 1));

            // 1.7b、4b 且内存 ≥6G 时上下文用 3072，其他情况 2048
            String mk = runningKey(ctx);
            // The larger 3072 context only for the 1.7b and 4b tiers with haveMem ≥ 6; an unknown
            // memory of 0 gives 2048.
            boolean roomy = ("1.7b".equals(mk) || "4b".equals(mk)) && haveMem >= 6;
            int ctxSize = roomy ? 3072 : 2048;

            // stdout and stderr are appended to engine.log in internal files; tailLog reads its
            // last 1500 bytes when the process dies.
            java.io.File logf = new java.io.File(ctx.getFilesDir(), "engine.log");
            // Command line: model path, loopback host and PORT, the context size and thread count
            // computed above, and fixed remaining options.
            ProcessBuilder pb = new ProcessBuilder(bin.getAbsolutePath(),
                "-m", modelFile.getAbsolutePath(),
                "--host", "127.0.0.1", "--port", String.valueOf(PORT),
                "-c", String.valueOf(ctxSize), "-t", String.valueOf(threads),
                "-b", "512", "-ub", "512",
                "-fa", "on",
                "-ctk", "q8_0", "-ctv", "q8_0",
                "--no-webui", "-np", "1"
            );
            // Merged streams are appended, so the log grows across runs.
            pb.redirectErrorStream(true); pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logf));
            // The child's library path is the app's native library dir.
            pb.environment().put("LD_LIBRARY_PATH", ctx.getApplicationInfo().nativeLibraryDir);
            // TMPDIR points at the app cache dir for the child's temporary files.
            pb.environment().put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
            proc = pb.start();
            // pidOf gives -1 when the field cannot be read; the pid is only logged.
            Log.i(TAG, "spawned pid=" + pidOf(proc) + " model=" + modelFile.getName());

            // Polls up to 180 × 500 ms = 90 s, the figure in the timeout message.
            int i = 0;
            while (i < 180) {
                // Success: cache set to running, EngineService.start called, and a one-token
                // warmup fired on its own thread.
                if (portUp()) { starting = false; stCache = 3; stAt = System.currentTimeMillis(); Log.i(TAG, "engine up after " + (i * 500) + "ms"); EngineService.start(ctx); warmup(); return null; }
                // The process exited before the port opened; the tail of engine.log goes to
                // logcat.
                if (proc != null && !alive(proc)) { starting = false; lastError = "运行文件退出了，可能是内存不够或模型文件损坏"; Log.i(TAG, "engine died: " + tailLog(ctx)); return lastError; }
                // Interrupts are swallowed, so polling continues.
                try { Thread.sleep(500); } catch (InterruptedException ignore) {}
                i++;
            }
            // Timeout: the process is destroyed and the handle cleared.
            starting = false; lastError = "等了 90 秒还没起来，看看是不是内存不够"; proc.destroy(); proc = null; return lastError;
        } catch (Throwable t) {
            starting = false; lastError = "启动失败：" + t; Log.i(TAG, "start fail " + t);
            // Any throwable, for example from pb.start, destroys a process that may already exist.
            if (proc != null) { proc.destroy(); proc = null; }
            return lastError;
        }
    }

    /** 引擎起来后在后台发一个只生成 1 个 token 的请求预热。 */
    private static void warmup() {
        // Fire-and-forget; the outcome is only logged.
        new Thread(new Runnable() { public void run() {
            try {
                long st = System.currentTimeMillis();
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/v1/chat/completions").openConnection();
                try {
                    // Allows up to 60 s for the reply.
                    c.setRequestMethod("POST"); c.setConnectTimeout(3000); c.setReadTimeout(60000); c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    OutputStream o = c.getOutputStream();
                    // One user message, max_tokens 1, non-streaming, so the server produces a
                    // single token.
                    o.write("{\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}],\"max_tokens\":1,\"stream\":false}".getBytes("UTF-8"));
                    o.flush(); o.close();
                    // Reading the status waits for the request to finish; the body is never read.
                    c.getResponseCode();
                    Log.i(TAG, "warmup done in " + (System.currentTimeMillis() - st) + "ms");
                } finally { c.disconnect(); }
            } catch (Throwable t) { Log.i(TAG, "warmup fail " + t); }
        }}, "yf-warmup").start();
    }

    /**
     * Clears starting, stops the service, destroys the process, then asks whatever listens on PORT
     * to shut down, which also reaches a server whose Process handle is null here.
     */
    static synchronized void stop() {
        starting = false;
        EngineService.stopQuiet(); // 停掉引擎时也停掉守护服务
        // Process.destroy does not wait for exit, which is why stopAndWait polls the port
        // afterward.
        try { if (proc != null) { proc.destroy(); proc = null; } } catch (Throwable t) {}
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + "/shutdown").openConnection();
            // 800 ms timeouts; errors, such as nothing listening, are ignored.
            c.setConnectTimeout(800); c.setReadTimeout(800);
            c.getResponseCode();
        } catch (Throwable ign) {}
    }

    /** 停引擎并等端口真正释放，免得下一个引擎马上 bind 时端口还被占。 */
    static void stopAndWait(long timeoutMs) {
        stop();
        long t0 = System.currentTimeMillis();
        // Polls every 250 ms until the port refuses or timeoutMs passes; with 6000 ms that is
        // about 24 polls.
        while (System.currentTimeMillis() - t0 < timeoutMs) {
            // Returns as soon as a connect fails.
            if (!portUp()) return;
            try { Thread.sleep(250); } catch (InterruptedException ignore) {}
        }
        // 超时还没放就再停一次，再等一会儿
        stop();
        try { Thread.sleep(600); } catch (InterruptedException ignore) {}
    }

    // 内存够跑（minRam ≤ ram）且已下好的最大档 key；按 Ai.TIERS 的顺序取最后一个符合的
    private static String biggestFittingTier(android.content.Context ctx, int ram) {
        // best is overwritten by each later match, so the result is the last fitting downloaded
        // row in Ai.TIERS order.
        String best = null;
        for (String[] t : Ai.TIERS) {
            String k = t[0];
            if ("auto".equals(k) || "lite".equals(k)) continue;
            // Column 3 is parsed as an int; rows with a non-numeric value are skipped.
            int need; try { need = Integer.parseInt(t[3]); } catch (Exception e) { continue; }
            // ram ≤ 0 disables the memory test.
            if (ram <= 0 || need <= ram) { if (haveModel(ctx, k)) best = k; }
        }
        return best;
    }

    // 自动启动的重试次数和进行中标志
    private static int autoTry = 0;
    /**
     * True from launching an auto start until its callbacks succeed or give up; blocks overlapping
     * auto starts.
     */
    private static boolean autoStarting = false;

    /**
     * Length of the tier's file, 0 when absent.
     */
    private static long modelBytes(android.content.Context ctx, String tierKey) {
        java.io.File f = findModel(ctx, fileNameFor(tierKey));
        return f == null ? 0 : f.length();
    }

    // 已下好且文件不超过内存 62% 的最大档
    private static String fittingKey(android.content.Context ctx, int ram) {
        // Unknown memory gives no fit.
        if (ram <= 0) return null;
        // 62 % of ram GiB in bytes, computed in float. Example: ram 8 gives about 5.33 billion
        // bytes.
        long cap = (long) (ram * 1024L * 1024 * 1024 * 0.62f);
        String[] order = {"32b", "14b", "8b", "4b", "1.7b"};
        for (String k : order) {
            java.io.File f = findModel(ctx, fileNameFor(k));
            // First downloaded tier, largest down, whose file fits under the cap.
            if (f != null && f.length() > 0 && f.length() <= cap) return k;
        }
        return null;
    }

    static synchronized void autoStartIfNeeded(final android.content.Context ctx) {
        // 自动启动开关关着就不拉起
        if (!ctx.getSharedPreferences("yfagent", 0).getBoolean("auto_model", true)) return;
        // Ai.tierLevel() of 0 ends here.
        if (Ai.tierLevel() == 0) return;
        // Skipped while an auto start or any start is running or the cache says running;
        // cachedState may itself start a background refresh.
        if (autoStarting || starting || cachedState(ctx) == 3) return;  // 已在启动或在跑就不再拉
        int ram = Sys.memTotalGb(ctx);
        String sk = Ai.activeKey();
        // The active tier must have a downloaded file; otherwise it only logs.
        if (!haveModel(ctx, sk)) { Log.i(TAG, "auto start skip: " + sk + " 的模型还没下载（内存 " + ram + "G）"); return; }
        // 选定档的模型文件超过内存的 62% 时，本次改用放得下的最大档
        String fit = fittingKey(ctx, ram);
        // Same 62 % cap as fittingKey. Example: ram 6 gives a cap near 3.99 billion bytes, so a
        // 5-billion-byte file triggers the switch.
        if (ram > 0 && modelBytes(ctx, sk) > (long) (ram * 1024L * 1024 * 1024 * 0.62f)) {
            if (fit != null && !fit.equals(sk)) {
                Log.i(TAG, "auto start: " + sk + " 体积 " + (modelBytes(ctx, sk) >> 20) + "MB 超出内存 " + ram + "G 的安全线，本次改用 " + fit);
                // Changes Ai.tier and calls Ai.resolve(ram), altering Ai's static state for this
                // run.
                Ai.tier = fit; Ai.resolve(ram);
            }
        }
        // modelFile follows model_path and model_key, so it must still resolve to something.
        if (modelFile(ctx) == null) { Log.i(TAG, "auto start skip: 找不到模型文件"); return; }
        // Retry counter reset before the chain begins.
        autoTry = 0; autoStarting = true; startFromAuto(ctx);
    }

    /**
     * Retries chain through callbacks: a failure sleeps 2.5 s on the start thread and calls start
     * again, for at most three attempts in total (autoTry 0, 1, 2).
     */
    private static void startFromAuto(final android.content.Context ctx) {
        start(ctx, new Engine.Cb() {
            public void onState(String s) { autoTry = 0; autoStarting = false; Log.i(TAG, "auto start ok: " + s); }
            public void onFail(String f) {
                Log.i(TAG, "auto start fail(" + autoTry + "): " + f);
                if (autoTry >= 2) { autoStarting = false; return; }   // 重试两次还不行就算了，用户自己点开始
                autoTry++;
                try { Thread.sleep(2500); } catch (InterruptedException ignore) {}
                // If the port opened during the pause, no retry is made.
                if (portUp()) { autoStarting = false; return; }
                startFromAuto(ctx);
            }
        });
    }

    /* ===== 模型清单 ===== */

    static org.json.JSONObject manifest() throws Exception {
        // URLs tried in order; the first body that begins with "{" after trimming is parsed, and
        // parse errors move on to the next URL.
        Exception last = null;
        for (String u : MANIFEST) {
            try { String s = httpGet(u); if (s != null && s.trim().startsWith("{")) return new org.json.JSONObject(s); }
            catch (Exception e) { last = e; }
        }
        // If all URLs threw, the last exception is rethrown; if they only returned non-JSON, a
        // generic IOException.
        throw last == null ? new java.io.IOException("清单拿不到") : last;
    }

    /* ===== 下载：多线程并发抓 + HTTP Range + 断点续传(v2 位图) + 严格校验 + 失败换线 ===== */

    interface Progress { void onProgress(long done, long total); }

    /**
     * The entry whose "key" matches; otherwise the first entry, so an unknown key still yields a
     * model; null without a "models" array or on a JSON error.
     */
    static org.json.JSONObject entryFor(org.json.JSONObject m, String key) {
        try {
            org.json.JSONArray models = m.optJSONArray("models");
            if (models == null) return null;
            org.json.JSONObject first = null;
            for (int i = 0; i < models.length(); i++) {
                org.json.JSONObject one = models.getJSONObject(i);
                if (first == null) first = one;
                if (key.equals(one.optString("key"))) return one;
            }
            return first;
        } catch (Exception e) { return null; }
    }

    /** 兼容老字段 url：主地址取 urls[0]。 */
    static String bestUrl(org.json.JSONObject e) {
        // The urls array wins; when it is missing or empty, the older single "url" field is used.
        org.json.JSONArray u = e.optJSONArray("urls");
        if (u == null || u.length() == 0) return e.optString("url");
        return u.optString(0);
    }

    /**
     * Also stored in .meta; v2 resume requires the stored value to equal this, so changing it
     * discards partial downloads.
     */
    private static final long CHUNK = 8L * 1024 * 1024;   // 分块大小：8M

    /** 按清单条目下载模型：知道大小时多线分块下，线路不支持分段再逐条单线下。成功返回 null，失败返回错误信息。 */
    static synchronized String download(android.content.Context ctx, org.json.JSONObject e, final Progress pg) {
        // Cleared per download; download is synchronized, so one runs at a time.
        cancelFlag = false;
        try {
            String file = e.optString("file");
            long size = e.optLong("size", 0);
            if (file.isEmpty()) return "清单里没写文件名";
            java.io.File dir = targetDir(ctx, size);               // 按大小选内部或外部目录
            java.io.File part = new java.io.File(dir, file + ".part");
            java.io.File out = new java.io.File(dir, file);
            // Canonical paths reject manifest file names that leave dir, e.g. "../x.gguf".
            if (!inDir(dir, out) || !inDir(dir, part)) return "清单里的文件名不对";

            // 下载前检查剩余空间
            if (size > 0) {
                try {
                    long free = new android.os.StatFs(dir.getAbsolutePath()).getAvailableBytes();
                    // Remaining bytes plus a 64 MiB margin. Example: size 4 GiB with a 1 GiB part
                    // needs 3 GiB + 64 MiB; a part already pre-sized to full length needs only the
                    // margin.
                    long need = size - (part.exists() ? part.length() : 0) + 64L * 1024 * 1024;
                    if (free < need) return "空间不够：还要 " + sizeText(need) + "，手机只剩 " + sizeText(free) + "；先清点东西再来";
                }
                catch (Throwable ignore) {}
            }

            org.json.JSONArray us = e.optJSONArray("urls");
            int maxLines = 8;   // 最多用 8 条线路
            // Up to 8 lines from urls; without urls, one line from url.
            int lines = (us == null || us.length() == 0) ? 1 : Math.min(maxLines, us.length());
            String[] urls = new String[lines];
            if (us == null || us.length() == 0) urls[0] = e.optString("url");
            else for (int i = 0; i < urls.length; i++) urls[i] = us.optString(i);

            // Returned when no line is tried, for example when every entry is empty.
            String err = "没有可用下载地址";
            if (size > 0) {
                // Known size: parallel Range download first.
                err = fetchMulti(urls, part, size, pg);
                Log.i(TAG, "multi download -> " + (err == null ? "ok" : err));
                // Any error containing 不支持分段, including a chunk failure carrying checkRange's
                // message, falls back to single-line; other failures return as is, leaving .part
                // and .meta for resume.
                if (err != null && err.contains("不支持分段")) {       // 线路不支持分段才退单线；网络类失败不退
                    for (int i = 0; i < urls.length; i++) {
                        if (urls[i] == null || urls[i].isEmpty()) continue;
                        // Lines tried in order until one succeeds; err keeps the last failure.
                        err = fetchOne(urls[i], part, size, pg);
                        if (err == null) break;
                        Log.i(TAG, "download fail " + urls[i] + " : " + err);
                    }
                }
            } else {
                // Unknown size: single-line only.
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i] == null || urls[i].isEmpty()) continue;
                    err = fetchOne(urls[i], part, size, pg);
                    if (err == null) break;
                    Log.i(TAG, "download fail " + urls[i] + " : " + err);
                }
            }
            // Cancellation is reported ahead of whatever error it caused.
            if (cancelFlag) return "用户取消了下载";
            if (err != null) return err;

            // Exact size is checked before the magic bytes, both on .part before renaming.
            if (size > 0 && part.length() != size)
                return "下完大小不对（" + part.length() + " / " + size + "），删了重下试试";
            if (!looksLikeGguf(part)) return "下下来的不是模型文件，可能线路被换了";
            // An older finished file is replaced.
            if (out.exists()) out.delete();
            if (!part.renameTo(out)) return "改名失败，存储空间可能不够";
            android.content.SharedPreferences sp = ctx.getSharedPreferences("yfagent", 0);
            // model_key is reset so modelKey defers to Ai.key(); per-key prefs record file, name,
            // final size and version, which needDownload compares.
            sp.edit().putString("model_key", "")
                .putString("model_file_" + e.optString("key"), file)
                .putString("model_name_" + e.optString("key"), e.optString("name"))
                .putLong("model_size_" + e.optString("key"), out.length())
                .putString("model_ver_" + e.optString("key"), e.optString("ver")).apply();
            return null;
        } catch (Throwable t) { return "下载出错：" + t; }
    }

    /** 文件 f 是否落在目录 dir 之内（按规范路径比较）。 */
    private static boolean inDir(java.io.File dir, java.io.File f) throws java.io.IOException {
        // The trailing separator stops "/a/models2/x" from passing for dir "/a/models".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(java.io.File.separator)) base += java.io.File.separator;
        // Canonical paths resolve ".." and symlinks before comparing.
        return f.getCanonicalPath().startsWith(base);
    }

    /** 下载取消标志：置 true 后各下载循环尽快停下。 */
    private static volatile boolean cancelFlag = false;
    /**
     * Only sets the flag; openRange, probeLine, fetchChunk, fetchOne and the worker loop poll it.
     */
    static void cancelDownload() { cancelFlag = true; }

    /* ===== 多线程分块下载（HTTP Range） ===== */

    /** 发 Range 请求，手动跟随跳转（最多 6 层），避免跳转后丢掉 Range 头。 */
    private static java.net.HttpURLConnection openRange(String u, String rangeHdr, int readMs) throws Exception {
        if (cancelFlag) throw new java.io.IOException("用户取消了下载");
        // At most 6 requests, each following one redirect.
        for (int hop = 0; hop < 6; hop++) {
            if (cancelFlag) throw new java.io.IOException("用户取消了下载");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            // Connect capped at 12 s and read at 20 s; smaller readMs applies directly, e.g. 8000
            // gives 8 s for both.
            c.setConnectTimeout(Math.min(12000, readMs)); c.setReadTimeout(Math.min(20000, readMs));
            // Redirects are followed by hand so each hop resends the Range header.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", UA);
            // Identity encoding keeps response byte counts equal to file offsets.
            c.setRequestProperty("Accept-Encoding", "identity");   // 不要压缩，字节数要和文件一致
            if (rangeHdr != null) c.setRequestProperty("Range", rangeHdr);
            int code = c.getResponseCode();
            if (cancelFlag) { c.disconnect(); throw new java.io.IOException("用户取消了下载"); }
            if (code == 302 || code == 301 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location"); c.disconnect();
                if (loc == null || loc.isEmpty()) throw new java.io.IOException("跳转没给地址");
                // Location is resolved against the current URL, so relative redirects work.
                u = new java.net.URL(new java.net.URL(u), loc).toString(); continue;
            }
            // Any non-redirect status goes back to the caller to judge.
            return c;
        }
        throw new java.io.IOException("跳转太多层");
    }

    /** 探测一条线：读最多 2MB 或 4 秒，返回 {HTTP 状态码, 字节/秒}；非 206 时速度为 0，出错返回 {-1, 0}。 */
    private static long[] probeLine(String u) {
        java.net.HttpURLConnection c = null;
        try {
            // First 2 MiB: bytes 0 to 2097151 inclusive is 2097152 bytes.
            c = openRange(u, "bytes=0-2097151", 8000);
            int code = c.getResponseCode();
            // Any non-206 code, e.g. 200 when Range is ignored, comes back with speed 0.
            if (code != 206) return new long[]{code, 0};
            long got = 0, start = System.nanoTime();
            java.io.InputStream in = c.getInputStream();
            try {
                byte[] b = new byte[65536];
                // Stops at 2 MiB, 4 s, cancellation or end of stream.
                while (!cancelFlag && got < 2097152 && System.nanoTime() - start < 4_000_000_000L) {
                    int n = in.read(b, 0, (int) Math.min(b.length, 2097152 - got));
                    if (n < 0) break;
                    got += n;
                }
            } finally { in.close(); }
            long elapsed = Math.max(1, System.nanoTime() - start);
            // Example: 2 MiB in 0.5 s gives 2097152 × 10⁹ / 5×10⁸ ≈ 4,194,304 bytes per second.
            return new long[]{code, got * 1_000_000_000L / elapsed};   // 实测字节/秒
        } catch (Exception e) { return new long[]{-1, 0}; }
        finally { if (c != null) c.disconnect(); }
    }

    /** 先并发测速各线路，只留支持 Range 的线并按速度降序排；再按 8M 分块多线程下载，支持断点续传。成功返回 null。 */
    private static String fetchMulti(final String[] urls, final java.io.File part, final long total, final Progress pg) {
        final int n = urls.length;
        final int[] code = new int[n];
        final long[] speed = new long[n];
        Thread[] probers = new Thread[n];
        for (int i = 0; i < n; i++) {
            if (urls[i] == null || urls[i].isEmpty()) { code[i] = -1; continue; }
            final int idx = i;
            // One probe thread per non-empty line, run in parallel; results land in code and speed
            // by index.
            probers[i] = new Thread(new Runnable() { public void run() {
                long[] r = probeLine(urls[idx]); code[idx] = (int) r[0]; speed[idx] = r[1];
            }}, "yf-probe-" + i);
            probers[i].start();
        }
        for (int i = 0; i < n; i++) if (probers[i] != null) {
            // Each join waits at most 9 s; a probe still running leaves its code at 0, which
            // counts as neither usable nor reachable.
            try { probers[i].join(9000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return "下载被打断"; }
        }
        if (cancelFlag) return "用户取消了下载";

        java.util.ArrayList<String> keep = new java.util.ArrayList<String>();
        java.util.ArrayList<Long> keepSpeed = new java.util.ArrayList<Long>();
        boolean sawOk = false;
        for (int i = 0; i < n; i++) {
            if (urls[i] == null || urls[i].isEmpty()) continue;
            Log.i(TAG, "线路 " + code[i] + " " + (speed[i] >> 20) + " MB/s  " + urls[i]);
            // Only 206 responses are kept for chunked download.
            if (code[i] == 206) {                 // 只有真的支持 Range 的线可用
                int pos = keep.size();
                // Insertion by descending speed: the new line goes before the first slower one.
                // Example: kept [5, 2], new 3 gives [5, 3, 2].
                for (int j = 0; j < keep.size(); j++) if (speed[i] > keepSpeed.get(j)) { pos = j; break; }
                keep.add(pos, urls[i]); keepSpeed.add(pos, speed[i]); sawOk = true;
            } else if (code[i] >= 200 && code[i] < 400) { sawOk = true; Log.i(TAG, "line no range support: " + urls[i]); }
        }
        // No line answered at all; download() does not fall back for this message.
        if (!sawOk) return "线路都连不上";
        // Reachable but no Range support; download() falls back to single-line.
        if (keep.isEmpty()) return "不支持分段";
        final String[] useUrls = keep.toArray(new String[0]);    // 仅含支持 Range 的线

        // 分块续传：文件切 8M/块，恢复已完成的块，只下未完成的
        final int chunks = (int) ((total + CHUNK - 1) / CHUNK);
        final boolean[] done = new boolean[chunks];
        java.io.File metaF = new java.io.File(part.getAbsolutePath() + ".meta");
        boolean resumed = false;
        if (metaF.exists()) {
            try {
                String[] ml = readSmall(metaF).trim().split("\\n");
                // v2 resumes only with matching total and chunk size; a truncated file throws
                // inside the try and just disables resume.
                if ("v2".equals(ml[0].trim()) && Long.parseLong(ml[1].trim()) == total
                        && ml.length >= 4 && Long.parseLong(ml[2].trim()) == CHUNK) {   // 只续同样分块大小的
                    parseBits(ml[3].trim(), done);
                    resumed = true;
                } else if ("v1".equals(ml[0].trim()) && Long.parseLong(ml[1].trim()) == total && ml.length > 2) {
                    // 旧版元数据记的是每段的下载位置：一块覆盖到的各段都已下过这块才算完成
                    int segs = ml.length - 2;
                    // Older layout: one absolute stop position per equal segment, the last segment
                    // taking the remainder.
                    long[] stops = new long[segs];
                    for (int i = 0; i < segs; i++) stops[i] = Long.parseLong(ml[i + 2].trim());
                    long segLen = total / segs;
                    // Zero-length segments or stops outside their segment throw, which disables
                    // resume.
                    if (segLen == 0) throw new java.io.IOException("旧断点分段无效");
                    for (int i = 0; i < segs; i++) {
                        long s0 = i * segLen, s1 = (i == segs - 1) ? total : (i + 1) * segLen;
                        if (stops[i] < s0 || stops[i] > s1) throw new java.io.IOException("旧断点位置无效");
                    }
                    // A chunk counts as done only if every segment it overlaps was fetched at
                    // least to the chunk's end within that segment. Example: total 20 MiB, 2
                    // segments of 10 MiB; chunk 1 (8–16 MiB) needs stop 0 ≥ 10 MiB and stop 1 ≥ 16
                    // MiB.
                    for (int c = 0; c < chunks; c++) {
                        long b0 = c * CHUNK, b1 = Math.min(total, b0 + CHUNK) - 1;
                        // Clamped to the last segment, which also holds the remainder past segs ×
                        // segLen.
                        int from = (int) Math.min(segs - 1L, b0 / segLen);
                        int to = (int) Math.min(segs - 1L, b1 / segLen);
                        boolean ok = true;
                        for (int s = from; s <= to; s++) {
                            long se = (s == segs - 1) ? total - 1 : (s + 1) * segLen - 1;
                            if (stops[s] - 1 < Math.min(se, b1)) { ok = false; break; }
                        }
                        done[c] = ok;
                    }
                    resumed = true;
                    Log.i(TAG, "resume from v1 meta, segs=" + segs);
                }
            } catch (Throwable t) { Log.i(TAG, "meta parse fail " + t); }
        }
        if (resumed) {   // .part 的长度也得对上才续
            // The .part must already be full length, as this method pre-sizes it, or the bitmap
            // does not describe it.
            try { java.io.RandomAccessFile rf = new java.io.RandomAccessFile(part, "r"); long L = rf.length(); rf.close(); if (L != total) resumed = false; }
            catch (Throwable t) { resumed = false; }
        }
        long done0 = 0;
        if (resumed) {
            // Sums finished chunks, the last one possibly shorter: with 20 MiB + 1 byte, chunk 2
            // adds 4 MiB + 1 byte.
            for (int c = 0; c < chunks; c++) if (done[c]) done0 += Math.min(CHUNK, total - (long) c * CHUNK);
        } else {
            for (int c = 0; c < chunks; c++) done[c] = false;
            // Fresh start: old meta and part are removed.
            try { metaF.delete(); if (part.exists()) part.delete(); } catch (Throwable ig) {}
        }

        // 预先把临时文件撑到完整大小
        try { java.io.RandomAccessFile rf = new java.io.RandomAccessFile(part, "rw"); rf.setLength(total); rf.close(); }
        catch (Throwable t) { return "建不了临时文件：" + t; }

        // 线程上限：CPU 核数 × 6，夹在 16 到 48 之间，且不超过块数
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Example: 4 cores give max(16, min(48, 24)) = 24; 8 or more cores give 48; 2 cores give
        // 16.
        int maxThreads = Math.max(16, Math.min(48, cores * 6));
        // Never more threads than chunks, and at least one.
        maxThreads = Math.max(1, Math.min(maxThreads, chunks));
        // 初始启用的线程数，之后按测速增减
        int startThreads = Math.min(maxThreads, Math.max(32, chunks / 8 + 12));
        Log.i(TAG, "multi download chunks=" + chunks + " threads=" + startThreads + " cap=" + maxThreads + " lines=" + useUrls.length + " total=" + total + " resume=" + resumed + " done=" + done0);
        // Starts with resumed bytes, so progress covers the whole file.
        final java.util.concurrent.atomic.AtomicLong doneBytes = new java.util.concurrent.atomic.AtomicLong(done0);
        // Hands out chunk indices in order; finished chunks are skipped by checking done.
        final java.util.concurrent.atomic.AtomicInteger nextChunk = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicReference<String> failure = new java.util.concurrent.atomic.AtomicReference<String>();
        // Workers whose tid is at or above this value idle in 100 ms sleeps; the monitor loop
        // raises or lowers it.
        final java.util.concurrent.atomic.AtomicInteger targetThreads = new java.util.concurrent.atomic.AtomicInteger(startThreads);
        final java.util.concurrent.atomic.AtomicInteger liveThreads = new java.util.concurrent.atomic.AtomicInteger(0);
        final int lines = useUrls.length;
        // Per-line dead flags and failure counts shared by all workers, locked on the urls array
        // in pickHost and markHostFail.
        final boolean[] hostDead = new boolean[lines];
        final int[] hostFails = new int[lines];
        // Written before workers start, so an early crash still leaves a valid v2 file.
        writeMetaV2(metaF, total, done);

        // 下载线程：编号不小于 targetThreads 的先歇着，其余轮流领块下载
        final class Worker {
            /**
             * go raises liveThreads before creating the thread, so the monitor cannot see zero
             * before this worker exits.
             */
            void go(final int tid) {
                liveThreads.incrementAndGet();
                new Thread(new Runnable() { public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    java.io.RandomAccessFile raf = null;
                    try {
                        // Each worker has its own RandomAccessFile, so seeks do not interfere.
                        raf = new java.io.RandomAccessFile(part, "rw");
                        while (!cancelFlag && failure.get() == null && nextChunk.get() < chunks) {
                            // Idle workers keep looping and still exit once all chunks are handed
                            // out.
                            if (tid >= targetThreads.get()) { Thread.sleep(100); continue; }
                            int c = nextChunk.getAndIncrement();
                            if (c >= chunks) break;
                            // Locked on done, the same lock writeMetaV2 uses to snapshot the
                            // bitmap.
                            synchronized (done) { if (done[c]) continue; }
                            long b0 = (long) c * CHUNK, b1 = Math.min(total, b0 + CHUNK) - 1;
                            // false means cancelled; the worker stops.
                            if (!fetchChunk(useUrls, hostDead, hostFails, b0, b1, raf, doneBytes, c, tid, total)) break;
                            // Set only after every byte of the chunk was written.
                            synchronized (done) { done[c] = true; }
                        }
                    } catch (Throwable t) {
                        // The first failure wins; every worker then stops taking chunks.
                        failure.compareAndSet(null, "" + t);
                    } finally {
                        if (raf != null) try { raf.close(); } catch (Throwable ig) {}
                        // When this reaches 0 the monitor loop ends.
                        liveThreads.decrementAndGet();
                    }
                }}, "yf-dl-" + tid).start();
            }
        }
        Worker worker = new Worker();
        // All maxThreads workers start at once; only the first targetThreads take work.
        for (int i = 0; i < maxThreads; i++) {
            try { worker.go(i); }
            catch (Throwable t) { liveThreads.decrementAndGet(); failure.compareAndSet(null, "无法创建下载线程：" + t); break; }
        }
        // 测速调线程数：每 2 秒算一次速度，每 3 秒起调一次；明显提速就加 16 路，明显掉速就减 16 路
        long lastSampleTime = System.currentTimeMillis(), lastSampleBytes = doneBytes.get();
        long lastAdjust = System.currentTimeMillis();
        double best = 0;
        long lastProgressAt = 0;
        long lastMetaWrite = 0;
        // The monitor runs on the caller's thread every 300 ms until all workers exit.
        while (liveThreads.get() > 0) {
            try { Thread.sleep(300); } catch (InterruptedException ie) {}
            long now = System.currentTimeMillis();
            long nowBytes = doneBytes.get();
            long windowMs = now - lastSampleTime;
            if (windowMs >= 2000) {
                // MB/s over the window. Example: 60 MiB in 2000 ms gives 30.
                double mbps = (double) (nowBytes - lastSampleBytes) * 1000.0 / windowMs / (1024.0 * 1024.0);
                Log.i(TAG, "speed " + String.format(java.util.Locale.US, "%.1f", mbps) + " MB/s  " + (nowBytes >> 20) + "MB / " + (total >> 20) + "MB  threads=" + targetThreads.get());
                // Thread count changes at most once per 3 s.
                if (now - lastAdjust >= 3000) {
                    int cur = targetThreads.get();
                    // More than 5 % above best adds 16 threads up to the cap; any positive first
                    // sample beats best 0. Example: best 20, now 21.5 exceeds 21.
                    if (mbps > best * 1.05 && cur < maxThreads) {
                        cur = Math.min(maxThreads, cur + 16); targetThreads.set(cur);   // 提速，加线
                        Log.i(TAG, "提速：加路到 " + cur);
                        best = mbps; lastAdjust = now;
                    } else if (mbps < best * 0.8 && cur > 16) {
                        cur = Math.max(16, cur - 16); targetThreads.set(cur);           // 掉速，减线
                        Log.i(TAG, "掉速：退到 " + cur + " 路");
                        best = mbps; lastAdjust = now;
                    } else if (mbps > best) best = mbps;   // 没明显变化：不调线程数，只记最高速
                }
                lastSampleTime = now; lastSampleBytes = nowBytes;
            }
            // 进度回调最多每 350ms 一次
            if (pg != null && now - lastProgressAt > 350) {
                // An exception from the progress callback stops the download through failure.
                try { pg.onProgress(Math.min(nowBytes, total), total); } catch (Throwable t) { failure.compareAndSet(null, "进度回调失败：" + t); }
                lastProgressAt = now;
            }
            // Meta checkpoint every 2 s, so a crash loses at most about 2 s of finished chunks.
            if (now - lastMetaWrite > 2000) { writeMetaV2(metaF, total, done); lastMetaWrite = now; }
        }
        // The bitmap is saved on cancel or failure so the next call resumes.
        if (cancelFlag) { writeMetaV2(metaF, total, done); return "用户取消了下载"; }
        if (failure.get() != null) { writeMetaV2(metaF, total, done); return "下载断了：" + failure.get() + "（已下的留着，再点一下接着下）"; }
        // Any chunk still unset is reported as incomplete, with the bitmap saved for another
        // attempt.
        for (int c = 0; c < chunks; c++) if (!done[c]) { writeMetaV2(metaF, total, done); return "还有几块没下完，再点一下接着下"; }
        if (pg != null) pg.onProgress(total, total);
        // Meta removed once complete, so fetchOne will not treat the part as chunked.
        try { metaF.delete(); } catch (Throwable ig) {}
        return null;
    }

    /** 在没标死的线路里挑失败次数最少的；都死了返回 -1。 */
    private static int pickHost(String[] urls, boolean[] dead, int[] fails) {
        // Locking the urls array serializes these reads with markHostFail's updates.
        synchronized (urls) {
            int best = -1;
            // Ties go to the lower index, which is the faster line after probing.
            for (int i = 0; i < urls.length; i++) if (!dead[i] && (best < 0 || fails[i] < fails[best])) best = i;
            return best;
        }
    }
    private static void markHostFail(String[] urls, boolean[] dead, int[] fails, int index, Throwable err) {
        if (index < 0) return;
        synchronized (urls) {
            fails[index]++;
            // Unknown host and refused connections mark a line dead at once; other errors after 8
            // failures.
            if (err instanceof java.net.UnknownHostException
                    || err instanceof java.net.ConnectException
                    || fails[index] >= 8) dead[index] = true;
        }
    }
    /**
     * Requires 206 and a Content-Range that starts exactly at begin, ends no later than end and
     * matches expectedTotal.
     */
    private static void checkRange(java.net.HttpURLConnection c, long begin, long end, long expectedTotal) throws java.io.IOException {
        if (c.getResponseCode() != 206)
            throw new java.io.IOException("线路不支持分段：HTTP " + c.getResponseCode());
        String cr = c.getHeaderField("Content-Range");
        java.util.regex.Matcher mat = java.util.regex.Pattern
                .compile("bytes (\\d+)-(\\d+)/(\\d+)")
                .matcher(cr == null ? "" : cr.trim());
        if (!mat.matches())
            throw new java.io.IOException("Content-Range 缺失或无效");
        try {
            long b0 = Long.parseLong(mat.group(1));
            long b1 = Long.parseLong(mat.group(2));
            long totalByRange = Long.parseLong(mat.group(3));
            // Example: a request for bytes 8388608–16777215 of 20971520 passes with an exact echo;
            // a reply starting at 0 fails; a shorter end passes, and the read loop then hits end
            // of stream and retries from cur.
            if (b0 != begin || b1 < b0 || b1 > end
                    || (expectedTotal > 0 && totalByRange != expectedTotal)
                    || b1 >= totalByRange)
                throw new java.io.IOException("Content-Range 与请求不符");
        } catch (NumberFormatException nfe) {
            throw new java.io.IOException("Content-Range 数值无效", nfe);
        }
    }

    /** 抓一个块。true=完成；false=用户取消。出错换线重试，超过 10 次抛异常。 */
    private static boolean fetchChunk(String[] urls, boolean[] dead, int[] fails,
            long b0, long b1, java.io.RandomAccessFile raf, java.util.concurrent.atomic.AtomicLong doneBytes, int chunk,
            int tid, long total) throws Exception {
        // cur advances as bytes land, so a retry asks only for the rest of the chunk.
        long cur = b0; int tries = 0;
        while (cur <= b1) {
            if (cancelFlag) return false;
            int host = -1; java.net.HttpURLConnection c = null; java.io.InputStream is = null;
            try {
                host = pickHost(urls, dead, fails);
                if (host < 0) throw new java.io.IOException("所有下载线路都连不上");
                c = openRange(urls[host], "bytes=" + cur + "-" + b1, 20000);
                checkRange(c, cur, b1, total);
                is = c.getInputStream();
                byte[] buf = new byte[262144];
                // Each attempt writes from where it resumes.
                raf.seek(cur);
                long chunkGot = 0, stallStart = System.currentTimeMillis();
                while (cur <= b1) {
                    int rn = is.read(buf);
                    // End of stream before b1 is an error, causing a retry from cur.
                    if (rn <= 0) throw new java.io.EOFException("分块提前结束");
                    if (cancelFlag) return false;
                    // Bytes past b1 are dropped and the loop ends.
                    long keep = Math.min(rn, b1 - cur + 1);
                    raf.write(buf, 0, (int) keep);
                    cur += keep; doneBytes.addAndGet(keep); chunkGot += keep;
                    if (keep < rn) break;
                    // 这次连接 15 秒还没下到 256K 就换线路
                    long nowMs = System.currentTimeMillis();
                    // Only connections under 256 KiB are checked, and only after a read returns; a
                    // read that blocks is bounded by the 20 s read timeout.
                    if (chunkGot < 262144 && nowMs - stallStart > 15000) {
                        Log.i(TAG, "stalled chunk " + chunk + " tid=" + tid + " " + (chunkGot >> 10) + "K/15s，换线路");
                        throw new java.io.IOException("stalled");
                    }
                }
                return true;
            } catch (Throwable t) {
                // Errors caused by cancellation return false instead of counting against a line.
                if (cancelFlag) return false;
                markHostFail(urls, dead, fails, host, t);
                // Up to 11 attempts; the eleventh failure throws to the worker, which records it
                // in failure.
                if (++tries > 10) throw new java.io.IOException("第 " + chunk + " 块怎么都下不下来：" + t);
                try { Thread.sleep(300); } catch (InterruptedException ie) {}
            } finally {
                if (is != null) try { is.close(); } catch (Throwable ig) {}
                if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
            }
        }
        // Reached when cur already lies past b1.
        return true;
    }

    /** 写 v2 断点元数据（版本、总大小、分块大小、完成位图）：先写 .tmp 再 rename，避免写一半。 */
    private static void writeMetaV2(java.io.File f, long total, boolean[] done) {
        java.io.File tmp = new java.io.File(f.getAbsolutePath() + ".tmp");
        try {
            StringBuilder sb = new StringBuilder();
            // Version, total, CHUNK and bitmap on separate lines, the layout fetchMulti parses.
            sb.append("v2\n").append(total).append('\n').append(CHUNK).append('\n');
            synchronized (done) { for (int i = 0; i < done.length; i++) sb.append(done[i] ? '1' : '0'); }
            sb.append('\n');
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp, false);
            // fsync before rename so the renamed file's contents are on disk.
            try { fos.write(sb.toString().getBytes("UTF-8")); fos.getFD().sync(); }
            finally { fos.close(); }
            // rename replaces f in one step; on failure the tmp is deleted and the old meta stays.
            try { android.system.Os.rename(tmp.getAbsolutePath(), f.getAbsolutePath()); }
            catch (Throwable notAndroid) { tmp.delete(); }
        } catch (Throwable t) { tmp.delete(); }
    }

    private static void parseBits(String s, boolean[] out) {
        // Extra characters are ignored; a shorter string leaves later entries unchanged.
        for (int i = 0, L = Math.min(s.length(), out.length); i < L; i++) out[i] = s.charAt(i) == '1';
    }

    private static String readSmall(java.io.File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        // At most 8 KiB in one read call; the bitmap takes one character per chunk.
        byte[] b = new byte[(int) Math.min(f.length(), 8192)];
        int n = in.read(b); in.close();
        // A -1 from an empty file becomes 0.
        return new String(b, 0, Math.max(n, 0), "UTF-8");
    }

    /** 单线下载，支持 HTTP Range 续传，下完校验大小。成功返回 null。 */
    private static String fetchOne(String u, java.io.File part, long total, Progress pg) {
        java.net.HttpURLConnection c = null; java.io.InputStream is = null;
        java.io.RandomAccessFile raf = null;
        try {
            if (cancelFlag) return "用户取消了下载";
            java.io.File mf = new java.io.File(part.getAbsolutePath() + ".meta");
            // 有 .meta 说明 .part 是分块下载留下的，不能按连续数据续传，从头下
            boolean hasMeta = mf.exists();
            // With .meta present the part is not contiguous, so offset is 0; otherwise it resumes
            // at the part's length.
            long offset = (!hasMeta && part.exists()) ? part.length() : 0;
            if (total > 0 && offset > total) { part.delete(); offset = 0; } // 比模型还大，删了重下
            // Open-ended Range from offset; none when starting at 0.
            String rng = offset > 0 ? ("bytes=" + offset + "-") : null;
            c = openRange(u, rng, 30000);
            int code = c.getResponseCode();
            // 416 deletes the part so the next attempt starts at 0.
            if (code == 416) { // 续传位置不被接受：删了下次从头来
                part.delete(); return "断点位置不对，重来";
            }
            if (code != 200 && code != 206) return "HTTP " + code;
            // 从 Content-Range 取服务器给的总大小
            String cr = c.getHeaderField("Content-Range");
            long serverTotal = total;
            // Total comes from the text after '/'; an unparsable value keeps the expected total.
            if (cr != null && cr.contains("/")) { try { serverTotal = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim()); } catch (Exception ignore) {} }
            // A 200 carries the whole body, so writing restarts at 0.
            if (code == 200 && offset > 0) { offset = 0; /* 服务器不理 Range，只能从头写 */ }
            // Example: offset 1000 and total 5000 require "bytes 1000-b1/5000" with b1 ≤ 4999.
            if (code == 206) checkRange(c, offset, serverTotal > 0 ? serverTotal - 1 : Long.MAX_VALUE, total);
            if (total > 0 && serverTotal != total) throw new java.io.IOException("响应模型大小不符");
            is = c.getInputStream();
            raf = new java.io.RandomAccessFile(part, "rw");
            // Starting at 0 truncates the part and drops stale meta.
            if (offset == 0) { raf.setLength(0); mf.delete(); } // 从头下：清空文件和旧元数据
            raf.seek(offset);
            byte[] buf = new byte[65536];
            long cur = offset, last = 0;
            for (;;) {
                int n = is.read(buf);
                if (n <= 0) break;
                if (cancelFlag) return "用户取消了下载";
                // A response longer than the expected total is rejected.
                if (serverTotal > 0 && cur + n > serverTotal) throw new java.io.IOException("响应超过模型大小");
                raf.write(buf, 0, n);
                cur += n;
                long now = System.currentTimeMillis();
                // Progress at most every 400 ms, plus on reaching the total.
                if (pg != null && (now - last > 400 || cur >= serverTotal)) { pg.onProgress(cur, serverTotal); last = now; }
            }
            if (cancelFlag) return "用户取消了下载";
            if (serverTotal > 0 && cur != serverTotal) throw new java.io.EOFException("下载提前结束");
            // Trims the file to what was written, dropping any tail beyond it.
            raf.setLength(cur);
            if (pg != null) pg.onProgress(cur, serverTotal);
            return null;
        } catch (Throwable t) {
            return "" + t;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ig) {}
            if (raf != null) try { raf.close(); } catch (Exception ig) {}
            if (c != null) c.disconnect();
        }
    }

    private static boolean looksLikeGguf(java.io.File f) {
        try {
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            byte[] b = new byte[4]; raf.readFully(b); raf.close();
            // The GGUF header begins with the ASCII bytes "GGUF"; files shorter than 4 bytes fail
            // in readFully.
            return b[0] == 'G' && b[1] == 'G' && b[2] == 'U' && b[3] == 'F';
        } catch (Exception e) { return false; }
    }

    /** 本地没有、大小不对或清单里的版本更新时需要下载。 */
    static boolean needDownload(android.content.Context ctx, org.json.JSONObject e) {
        // No entry means a download is needed.
        if (e == null) return true;
        android.content.SharedPreferences sp = ctx.getSharedPreferences("yfagent", 0);
        String key = e.optString("key");
        String file = e.optString("file");
        long szExpect = e.optLong("size", 0);
        java.io.File f = findModel(ctx, file);
        if (f == null) return true;                       // 没下过直接下
        if (szExpect > 0 && f.length() != szExpect) return true;  // 大小不对要重下
        String ver = sp.getString("model_ver_" + key, "");
        String verNew = e.optString("ver");
        // An empty manifest version never forces a download; otherwise any mismatch with the
        // stored model_ver_<key> does.
        return !verNew.isEmpty() && !verNew.equals(ver);    // 版本不一致要下新版
    }

    /**
     * Size of whatever modelFile resolves, 0 if none.
     */
    static long modelSize(android.content.Context ctx) {
        java.io.File f = modelFile(ctx);
        return f == null ? 0 : f.length();
    }

    /** 外部模型目录所在卷的可用空间，取不到返回 0。 */
    static long freeBytes(android.content.Context ctx) {
        // Measures the external model directory's volume, not internal storage, where targetDir
        // usually places models.
        try { return new android.os.StatFs(modelDir(ctx).getAbsolutePath()).getAvailableBytes(); }
        catch (Throwable t) { return 0L; }
    }

    /** 清单条目要求的最低内存（G），没有为 0。 */
    static int entryMinRam(org.json.JSONObject e) { return e == null ? 0 : e.optInt("minRam", 0); }

    /**
     * Deletes the chosen tier's finished file in both directories, but partial downloads and
     * metadata of every tier.
     */
    static void deleteModel(android.content.Context ctx) {
        // 删选定档在两个目录里的模型文件、.part 和断点元数据
        String fileName = fileNameFor(modelKey(ctx));
        String[] dirs = {innerDir(ctx).getAbsolutePath(), modelDir(ctx).getAbsolutePath()};
        for (String d : dirs) {
            java.io.File mf = new java.io.File(d, fileName); if (mf.exists()) mf.delete();
            java.io.File pf = new java.io.File(d, fileName + ".part"); if (pf.exists()) pf.delete();
            java.io.File metaFile = new java.io.File(d, fileName + ".part.meta"); if (metaFile.exists()) metaFile.delete();
        }
        // 所有档没下完的 .part 和断点元数据也删掉
        for (String[] f : FILES) { for (String d : dirs) {
            java.io.File pf = new java.io.File(d, f[1] + ".part"); if (pf.exists()) pf.delete();
            java.io.File metaFile = new java.io.File(d, f[1] + ".part.meta"); if (metaFile.exists()) metaFile.delete();
        }}
    }

    /** 档位 key 和对应的模型文件名。 */
    static final String[][] FILES = {
        {"1.7b", "qwen3-1.7b-q4_k_m.gguf"},
        {"4b", "qwen3-4b-q4_k_m.gguf"},
        {"8b", "qwen3-8b-q4_k_m.gguf"},
        {"14b", "qwen3-14b-q4_k_m.gguf"},
        {"32b", "qwen3-32b-q4_k_m.gguf"},
    };

    /** 字节数转成 "1.5G" / "300M"；非正数返回空串。 */
    static String sizeText(long b) {
        if (b <= 0) return "";
        // Example: 1610612736 gives "1.5G", 314572800 gives "300M".
        if (b >= 1024L * 1024 * 1024) return String.format(java.util.Locale.US, "%.1fG", b / (1024.0 * 1024 * 1024));
        return String.format(java.util.Locale.US, "%.0fM", b / (1024.0 * 1024));
    }

    static long pidOf(Process p) {
        try {
            // Reads a private "pid" field of the Process implementation by reflection; any failure
            // gives -1.
            java.lang.reflect.Field f = p.getClass().getDeclaredField("pid");
            f.setAccessible(true); return f.getInt(p);
        } catch (Throwable t) { return -1; }
    }

    static String tailLog(android.content.Context ctx) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "engine.log");
            if (!f.exists()) return "";
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            long len = raf.length();
            // Last 1500 bytes at most; the cut may split a multibyte character.
            long start = Math.max(0, len - 1500);
            raf.seek(start);
            byte[] b = new byte[(int) (len - start)];
            raf.readFully(b); raf.close();
            return new String(b, "UTF-8");
        } catch (Exception e) { return ""; }
    }

    private static String httpGet(String u) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
        // HttpURLConnection follows redirects itself here, since no Range header has to survive.
        c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        try {
            java.io.InputStream is = c.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n, t = 0;
            // Stops after 65 buffers of up to 8 KiB, about 520 KiB; a longer body is cut off.
            while ((n = is.read(b)) > 0) { bo.write(b, 0, n); if (++t > 64) break; }
            is.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally { c.disconnect(); }
    }
}
