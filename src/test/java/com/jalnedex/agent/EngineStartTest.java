package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: Engine starts the llama-server stand-in from the native library folder, the AI answers through it, stop frees the port. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test public void startsAnswersAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Ai.tier = "4b";
        try (FileOutputStream o = new FileOutputStream(new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf"))) {
            o.write("GGUF".getBytes());
            o.write(new byte[4096]);
        }
        assertEquals(1, Engine.state(app));
        assertNull(Engine.doStart(app));
        assertEquals(3, Engine.state(app));

        Ai.clearCache();
        String q = "客户说别家更便宜";
        Hosts.Answer a = new Hosts.Answer();
        Ai.askStream(q, Brain.context(q, 2), null, a);
        assertTrue(a.done, a.done.contains("别家"));

        Engine.stopAndWait(6000);
        assertFalse(Engine.portUp());
        assertEquals(1, Engine.state(app));
    }
}
