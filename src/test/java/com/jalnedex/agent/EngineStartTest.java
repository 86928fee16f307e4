/*
 * Starts the engine binary from the app's native library folder and follows Engine.state through
 * start, one streamed answer and stop. The second test points the folder at a shell script that
 * never opens a port and checks that doStart gives up and kills it. Both tests set
 * nativeLibraryDir and write a model file for the 4b tier before calling doStart.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine starts the llama-server stand-in from the native library folder, the AI answers through it, stop frees the port; one that never opens its port is stopped. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test public void startsAnswersAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        model(app);
        // The state moves from 1 before start to 3 after doStart returns null, and back to 1 after
        // the stop below.
        assertEquals(1, Engine.state(app));
        assertNull(Engine.doStart(app));
        assertEquals(3, Engine.state(app));

        // Clears Ai's cache so the reply below has to come through the running engine.
        Ai.clearCache();
        String q = "客户说别家更便宜";
        Hosts.Answer a = new Hosts.Answer();
        Ai.askStream(q, Brain.context(q, 2), null, a);
        assertTrue(a.done, a.done.contains("别家"));

        // Waits up to 6000 ms for the process to stop; the port must be closed afterwards.
        Engine.stopAndWait(6000);
        assertFalse(Engine.portUp());
        assertEquals(1, Engine.state(app));
    }

    @Test public void engineThatNeverOpensItsPortIsStoppedAfter90Seconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/slow-engine");
        dir.mkdirs();
        File bin = new File(dir, "libllamabin.so");
        try (FileOutputStream o = new FileOutputStream(bin)) {
            // The script writes its own pid to $TMPDIR/engine.pid and then sleeps, so it never
            // serves; the pid file is read back from the app's cache dir.
            o.write("#!/bin/sh\necho $$ > \"$TMPDIR/engine.pid\"\nexec sleep 300\n".getBytes());
        }
        bin.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        model(app);
        // doStart waits 90 seconds before giving up with this message, so this test takes at least
        // that long.
        assertEquals("等了 90 秒还没起来，看看是不是内存不够", Engine.doStart(app));
        long pid = Long.parseLong(new String(Files.readAllBytes(new File(app.getCacheDir(), "engine.pid").toPath())).trim());
        // Polls up to 20 times at 100 ms, about two seconds, for the killed process to exit before
        // asserting it is gone.
        for (int i = 0; i < 20 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false); i++) Thread.sleep(100);
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }

    /**
     * Writes the 4b model file as the GGUF magic plus 4096 zero bytes, which leaves the state at 1
     * before start.
     */
    private static void model(Application app) throws Exception {
        Ai.tier = "4b";
        try (FileOutputStream o = new FileOutputStream(new File(Engine.innerDir(app), "qwen3-4b-q4_k_m.gguf"))) {
            o.write("GGUF".getBytes());
            o.write(new byte[4096]);
        }
    }
}
