/*
 * Runs two command-line entry points in-process and checks what they print against Brain's counts.
 * run swaps System.out for a UTF-8 buffer and puts the old stream back in finally, so a main that
 * throws still leaves the console restored for later tests.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.junit.Test;

/** The library self-check and the library dump, run as their main methods. */
public class CommandLineTest {

    static String run(Runnable main) {
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The buffer is decoded as UTF-8 to match the PrintStream's encoding, so the Chinese
        // output survives intact.
        try { main.run(); } finally { System.setOut(was); }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test public void selfCheckFindsATitleForEachSample() {
        String out = run(() -> com.jalnedex.agent.Test.main(new String[0]));
        assertTrue(out.startsWith("answers=" + Brain.entryCount() + " questions=" + Brain.questionCount()));
        // Splitting on the line break before each "Q: " gives one more piece than there are
        // questions, hence the minus one; seven samples are expected.
        assertEquals(7, out.split("\nQ: ", -1).length - 1);
        // A "→ null" line would mean a sample question found no title.
        assertFalse(out.contains("→ null"));
    }

    @Test public void dumpWritesEveryLibraryEntryAsJson() throws Exception {
        // Creates the folder Dump writes kb_new.json into, so the file can be read back below.
        Path dir = Files.createDirectories(Paths.get("/storage/emulated/0/yf-ai/tmp"));
        // Dump.main declares checked exceptions, so it is wrapped in a RuntimeException to fit
        // Runnable.
        String out = run(() -> { try { Dump.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); } });
        JSONArray json = new JSONArray(new String(Files.readAllBytes(dir.resolve("kb_new.json")), StandardCharsets.UTF_8));
        assertEquals("entries=" + json.length(), out.trim());
        assertEquals(Brain.entryCount(), json.length());
        assertTrue(json.getJSONObject(0).getString("a").length() > 0);
    }
}
