/*
 * Serves a manifest and model files from a local HTTP server and drives Engine through manifest
 * lookup, the need-download check and the download itself. The tier set on Ai decides which
 * manifest entry Ai.key() selects. Storage stats are registered first so Engine sees room on both
 * the internal and external files folders. A second entry whose file lacks the GGUF header checks
 * that such a download is refused with a message.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** A model download from the manifest over the multi-chunk Range path. */
@RunWith(RobolectricTestRunner.class)
public class EngineDownloadTest {

    /**
     * Only the first four bytes of head become the file's magic; the rest holds i's low byte, so
     * byte 260 becomes 4 and the content is never all zeros.
     */
    static byte[] model(String head, int size) {
        byte[] b = new byte[size];
        System.arraycopy(head.getBytes(), 0, b, 0, 4);
        for (int i = 4; i < size; i++) b[i] = (byte) i;
        return b;
    }

    static void roomOnPhone(Application app) {
        // 16 GB in 4096-byte blocks is 4,194,304 blocks, which fits in an int, so the casts keep
        // the value.
        long blocks = 16L * 1024 * 1024 * 1024 / 4096;
        ShadowStatFs.registerStats(app.getFilesDir(), (int) blocks, (int) blocks, (int) blocks);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), (int) blocks, (int) blocks, (int) blocks);
    }

    @Test public void downloadsInChunksAndRefusesWhatIsNotGguf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        roomOnPhone(app);
        // Twenty MB plus 123 bytes, so the last chunk ends short of a round boundary.
        byte[] good = model("GGUF", 20 * 1024 * 1024 + 123);
        String base = "http://127.0.0.1:" + Hosts.FILES_PORT;
        Map<String, byte[]> files = new HashMap<>();
        // The 1.7b entry points at a 4096-byte file with an HTML header, and the 4b entry lists
        // the same URL twice.
        files.put("/model.json", ("{\"models\":["
                + "{\"key\":\"1.7b\",\"name\":\"Qwen3-1.7B\",\"file\":\"qwen3-1.7b-q4_k_m.gguf\",\"size\":4096,\"ver\":\"1\",\"minRam\":3,\"urls\":[\"" + base + "/fake\"]},"
                + "{\"key\":\"4b\",\"name\":\"Qwen3-4B\",\"file\":\"qwen3-4b-q4_k_m.gguf\",\"size\":" + good.length + ",\"ver\":\"2\",\"minRam\":5,\"urls\":[\"" + base + "/m4\",\"" + base + "/m4\"]}]}").getBytes());
        files.put("/m4", good);
        files.put("/fake", model("HTML", 4096));
        HttpServer s = Hosts.files(files);
        try {
            // Ai.key() reads this tier, so entryFor picks the 4b entry.
            Ai.tier = "4b";
            JSONObject m = Engine.manifest();
            JSONObject e = Engine.entryFor(m, Ai.key());
            assertTrue(Engine.needDownload(app, e));
            AtomicLong seen = new AtomicLong();
            // A null return means success, and the progress callback's last done value must equal
            // the full file size.
            assertNull(Engine.download(app, e, (done, total) -> seen.set(done)));
            assertEquals(good.length, seen.get());
            File f = new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf");
            assertEquals(good.length, f.length());
            // After success no .part file may remain, the manifest's ver is saved under
            // model_ver_4b, and needDownload then reports false.
            assertFalse(new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf.part").exists());
            assertEquals("2", app.getSharedPreferences("yfagent", 0).getString("model_ver_4b", ""));
            assertFalse(Engine.needDownload(app, e));

            // The file from /fake starts with HTML instead of GGUF, so download returns this
            // message rather than null.
            assertEquals("下下来的不是模型文件，可能线路被换了", Engine.download(app, Engine.entryFor(m, "1.7b"), null));
        } finally { s.stop(0); }
    }
}
