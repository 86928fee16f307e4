/*
 * Builds a library zip from the app's own asset files and serves it with a kb.json that names its
 * version and md5. The test then drives KbPack through an install, a refused update and
 * upgradeNow's return codes. Version 2 must be recorded both by installed and in verFile. A newer
 * version with an md5 that does not match must leave 2 in place. upgradeNow must return 0 while
 * the server is up and -1 once it has stopped.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library pack from its host, installed, refused on a bad md5, and upgradeNow's codes. */
@RunWith(RobolectricTestRunner.class)
public class KbPackTest {

    /** KbIndex's polite tails, each written after every phrasing so kb_q.txt passes KbPack's 64 KB floor. */
    static final String[] TAILS = ("|怎么办呢|怎么办|咋办|怎么处理|咋整|怎么弄|怎么搞|咋弄|怎么说|咋说|怎么回|咋回|怎么回答|怎么答|怎么讲|咋讲"
            + "|怎么跟他说|怎么跟客户说|如何应对|怎么应对|帮我看看|求助|是什么意思|啥意思|怎么办啊|咋办啊|有办法吗|有啥办法|能教我吗|在线等|求回复|谢谢"
            + "|请问|问一下|我想问|我想知道").split("\\|", -1);

    /**
     * kb_a.txt goes in unchanged. Each kb_q.txt line is written once per tail, with the tail
     * placed before every tab. TAILS starts with an empty string, so each line yields 37 copies,
     * the first of them unchanged.
     */
    static byte[] pack() throws Exception {
        byte[] a = Files.readAllBytes(Paths.get("src/main/assets/kb_a.txt"));
        StringBuilder q = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/assets/kb_q.txt")))
            for (String tail : TAILS)
                q.append(line.replace("\t", tail + "\t")).append('\n');
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            put(z, "kb_a.txt", a);
            put(z, "kb_q.txt", q.toString().getBytes("UTF-8"));
        }
        return bo.toByteArray();
    }

    static void put(ZipOutputStream z, String name, byte[] b) throws Exception {
        ZipEntry e = new ZipEntry(name);
        // A STORED entry needs its CRC and size set before putNextEntry, or ZipOutputStream
        // throws.
        e.setMethod(ZipEntry.STORED);
        CRC32 crc = new CRC32();
        crc.update(b);
        e.setCrc(crc.getValue());
        e.setSize(b.length);
        z.putNextEntry(e);
        z.write(b);
        z.closeEntry();
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // x & 0xff turns the signed byte into 0–255, so each byte prints as exactly two hex
        // digits; for example, -1 prints as ff.
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    @Test public void installsPackDropsBadMd5AndReportsCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] zip = pack();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/kb.zip", zip);
        // The md5 is taken over the exact zip bytes being served, so KbPack's check matches.
        files.put("/kb.json", ("{\"ver\": 2, \"md5\": \"" + md5(zip) + "\"}").getBytes());
        HttpServer s = Hosts.files(files);
        try {
            int builtin = KbIndex.builtinVersion(app);
            // Passing the built-in version as the current one makes the served version 2 newer, so
            // the pack is installed.
            assertTrue(KbPack.updateIfNeeded(app, builtin));
            assertEquals(2, KbPack.installed(app));
            // 65536 bytes is the 64 KB floor that the tails were added to pass.
            assertTrue(KbPack.fileQ(app).length() > 65536);
            assertEquals("2", new String(Files.readAllBytes(KbPack.verFile(app).toPath())));
            assertEquals(0, KbPack.upgradeNow(app));

            // A newer version whose md5 does not match the served zip is refused, and the
            // installed version stays 2.
            files.put("/kb.json", "{\"ver\": 3, \"md5\": \"00000000000000000000000000000000\"}".getBytes());
            assertFalse(KbPack.updateIfNeeded(app, builtin));
            assertEquals(2, KbPack.installed(app));
        } finally { s.stop(0); }
        // With the server stopped, upgradeNow returns -1.
        assertEquals(-1, KbPack.upgradeNow(app));
    }
}
