/*
 * Opens MainActivity on panel 4 and works its controls: the tier rows, the model download, engine
 * start and stop, the library pack upgrade and the icon export. Model and pack files come from
 * Hosts.files. Memory figures are set through ActivityManager's shadow, and storage room through
 * EngineDownloadTest.roomOnPhone. The tier and auto-model choices are kept in the yfagent
 * preferences, so a rebuilt activity reads back what an earlier one saved.
 */
package com.jalnedex.agent;

import static com.jalnedex.agent.MainActivityTest.tap;
import static com.jalnedex.agent.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tier choice, model download, engine, library pack, phone monitor and icon export on MainActivity's 我的 panel. */
@RunWith(RobolectricTestRunner.class)
public class MyPanelTest {

    /**
     * Each call builds a fresh activity and shows panel index 4.
     */
    static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.show(4);
        return a;
    }

    /** What the phone reports of its memory, in GB. */
    static void memory(Application app, long totalGb, long availGb) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Shifting by 30 turns GB into bytes; for example, 8 becomes 8,589,934,592.
        mi.totalMem = totalGb << 30;
        mi.availMem = availGb << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
    }

    static String text(android.widget.TextView t) { return t.getText().toString(); }

    @Test public void tierChoiceIsKeptAcrossARestart() {
        MainActivity a = open();
        // Tapping a row sets Ai's tier at once, so Ai.key() reads 1.7b without a restart.
        tap(a.tierRows, "轻量档");
        assertEquals("1.7b", Ai.key());
        assertTrue(text(a.tierInfo).contains(Ai.speedWord()));
        Ai.tier = "auto";
        // Ai.tier is reset to auto in memory only, so the 1.7b that the new activity shows must
        // come from the saved preference.
        MainActivity again = open();
        assertEquals("1.7b", Ai.key());
        assertEquals(View_VISIBLE, ((android.view.ViewGroup) again.tierRows.getChildAt(2)).getChildAt(0).getVisibility());
    }

    static final int View_VISIBLE = android.view.View.VISIBLE;

    @Test public void downloadShowsProgressAndADeadHostInEnginesWords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineDownloadTest.roomOnPhone(app);
        byte[] good = EngineDownloadTest.model("GGUF", 9 * 1024 * 1024);
        String base = "http://127.0.0.1:" + Hosts.FILES_PORT;
        Map<String, byte[]> files = new HashMap<>();
        // The 1.7b entry's only URL uses a port where nothing listens, which drives the "线路都连不上"
        // message later.
        files.put("/model.json", ("{\"models\":["
                + "{\"key\":\"4b\",\"name\":\"Qwen3-4B\",\"file\":\"qwen3-4b-q4_k_m.gguf\",\"size\":" + good.length + ",\"ver\":\"1\",\"minRam\":5,\"urls\":[\"" + base + "/m4\"]},"
                + "{\"key\":\"1.7b\",\"name\":\"Qwen3-1.7B\",\"file\":\"qwen3-1.7b-q4_k_m.gguf\",\"size\":4096,\"ver\":\"1\",\"minRam\":3,\"urls\":[\"http://127.0.0.1:1/m\"]}]}").getBytes());
        files.put("/m4", good);
        HttpServer s = Hosts.files(files);
        try {
            MainActivity a = open();
            tap(a.tierRows, "标准档");
            boolean[] progress = {false};
            a.dlStatus.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence t, int x, int y, int z) {}
                // The status passes through "下载中 100%" only briefly before "下载完成", so a watcher
                // records it rather than a later read.
                public void onTextChanged(CharSequence t, int x, int y, int z) { progress[0] |= t.toString().startsWith("下载中 100%"); }
                public void afterTextChanged(android.text.Editable e) {}
            });
            tap(a.panels[4], "下载模型");
            waitFor(() -> text(a.dlStatus).startsWith("下载完成"));
            assertTrue(progress[0]);
            // The download is handed to DlService, the next service the app started.
            assertEquals(DlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals(good.length, new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf").length());
            // With the same tier and the file already complete, the second tap reports that there
            // is nothing to download.
            tap(a.panels[4], "下载模型");
            waitFor(() -> text(a.dlStatus).equals("已经是最新的，不用再下"));

            tap(a.tierRows, "轻量档");
            // Switching to 轻量档 makes the download use the 1.7b entry, whose host cannot be
            // reached.
            tap(a.panels[4], "下载模型");
            waitFor(() -> text(a.dlStatus).equals("线路都连不上"));
        } finally { s.stop(0); }
    }

    @Test public void engineStartsAndStopsFromThePanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        app.getSharedPreferences("yfagent", 0).edit().putString("tier", "4b").commit();
        // The file holds the GGUF magic followed by four bytes, written before the panel is
        // opened.
        try (FileOutputStream o = new FileOutputStream(new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf"))) { o.write("GGUF0000".getBytes()); }
        MainActivity a = open();
        tap(a.panels[4], "启动");
        waitFor(() -> text(a.engineLine).startsWith("运行中"));
        tap(a.panels[4], "停止");
        waitFor(() -> text(a.engineLine).equals("已下载，没在跑"));
        // The read uses true as its default, so a false result proves the click wrote auto_model.
        a.autoSwitch.performClick();
        assertFalse(app.getSharedPreferences("yfagent", 0).getBoolean("auto_model", true));
    }

    @Test public void packButtonSaysEachCodeAndMonitorAndExportWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 8 GB total and 2 available; the ring's 0.75 below matches (8 − 2) / 8.
        memory(app, 8, 2);
        byte[] zip = KbPackTest.pack();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/kb.zip", zip);
        files.put("/kb.json", ("{\"ver\": 2, \"md5\": \"" + KbPackTest.md5(zip) + "\"}").getBytes());
        MainActivity a = open();

        // Ring and Pulse keep these values in private fields, which are read here by reflection.
        java.lang.reflect.Field progress = Ring.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(0.75f, progress.getFloat(a.ring), 0.001f);
        java.lang.reflect.Field filled = Pulse.class.getDeclaredField("filled");
        filled.setAccessible(true);
        // At least one pulse sample is filled once the panel is open.
        assertTrue(filled.getInt(a.pulse) >= 1);
        assertTrue(text(a.sysLine).contains("共 8G"));

        HttpServer s = Hosts.files(files);
        try {
            // The first tap installs the version 2 pack, and the second finds nothing newer.
            tap(a.panels[4], "升级答案库");
            waitFor(() -> text(a.packStatus).startsWith("升级好了"));
            tap(a.panels[4], "升级答案库");
            waitFor(() -> text(a.packStatus).equals("已是最新"));
        } finally { s.stop(0); }
        // With the server stopped, the status reports that the upgrade server can't be reached.
        tap(a.panels[4], "升级答案库");
        waitFor(() -> text(a.packStatus).equals("连不上升级服务器"));

        tap(a.panels[4], "导出图标");
        waitFor(() -> text(a.exportStatus).startsWith("图标已导出到"));
        // The export writes a 512-pixel icon under the app's external files folder.
        assertTrue(new File(app.getExternalFilesDir(null), "icons/ic_launcher_512.png").length() > 0);
    }
}
