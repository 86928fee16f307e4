/*
 * Drives MainActivity on panel 1 by setting its input, calling send or tapping views, and reading
 * back the text of every TextView. The static helpers here are shared with the other UI tests.
 * start writes the tier into the yfagent preferences and clears both Brain and Ai's cache before
 * building the activity. As a result, each test begins with no previous topic and no cached AI
 * answer.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library and AI answers from the start screen: typing, tapping and reading MainActivity's views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the condition holds (background threads keep running meanwhile). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, and each round idles the main looper so
        // that posted UI updates run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle catches an update posted just as the loop ended, before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Collects the text of each TextView depth-first in child order, nested ones included.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static boolean shows(View v, String part) {
        for (String t : texts(v)) if (t.contains(part)) return true;
        return false;
    }

    /** Clicks the first view under root whose own text is exactly label, or the chip holding it. */
    static void tap(View root, String label) {
        View hit = find(root, label);
        assertTrue("no " + label, hit != null);
        while (!hit.hasOnClickListeners()) hit = (View) hit.getParent();
        hit.performClick();
    }

    /**
     * Returns the first exact match in depth-first order, so a label repeated on screen hits its
     * first occurrence.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    static MainActivity start(String tier) {
        // commit writes synchronously, so the tier is saved before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("yfagent", 0).edit().putString("tier", tier).commit();
        Brain.reset();
        Ai.clearCache();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.show(1);
        return a;
    }

    @Test public void libraryQuestionIsAnsweredWithRelatedTopics() throws Exception {
        // No chat server runs here, so the answer has to come from the library.
        MainActivity a = start("lite");
        a.input.setText("客户觉得太贵了怎么办");
        a.send();
        waitFor(() -> shows(a.msgs, "先别降价"));
        // "相关：" must be a whole TextView on its own, which is why the list is checked with
        // contains rather than shows.
        assertTrue(texts(a.msgs).contains("相关："));
        assertTrue(shows(a.msgs, "复制话术"));

        // Blank input is not sent, and an error is set on the input instead.
        a.input.setText("   ");
        a.send();
        assertTrue(a.input.getError() != null);
    }

    @Test public void suggestionChipIsAnsweredOnTap() throws Exception {
        MainActivity a = start("lite");
        a.input.setText("别家");
        // Typing alone fills the chips, without any send.
        assertTrue(shows(a.chips, "客户说别家更便宜"));
        tap(a.chips, "客户说别家更便宜");
        assertTrue(shows(a.msgs, "别家的套餐截图"));
    }

    @Test public void aiAnswersThroughGuardThenLibraryWhenServerIsGone() throws Exception {
        MainActivity a = start("4b");
        // The server streams this reply in five-character SSE chunks and records each request body
        // in Hosts.asked.
        HttpServer s = Hosts.chat(200, "月租只要19元。先拿他的账单算一年。");
        a.input.setText("客户说别家更便宜");
        a.send();
        waitFor(() -> shows(a.msgs, "换一条"));
        tap(a.msgs, "换一条");
        // A second "换一条" button appears once the retried answer has finished.
        waitFor(() -> texts(a.msgs).stream().filter("换一条"::equals).count() == 2);
        s.stop(0);
        // Only the second request carries the "（换一条：" marker.
        assertTrue(Hosts.asked.size() == 2 && Hosts.asked.get(1).contains("（换一条：") && !Hosts.asked.get(0).contains("（换一条："));
        assertTrue(shows(a.msgs, "先拿他的账单算一年。"));
        // The sentence with "19元" is left out of the shown answer, while the following sentence
        // stays.
        assertFalse(shows(a.msgs, "19元"));
        assertTrue(a.source.getText().toString().contains("Qwen3-4B"));

        // With the chat server stopped, a library question still gets its library answer.
        a.input.setText("客户说太贵了怎么回");
        a.send();
        waitFor(() -> shows(a.msgs, "先别降价"));
    }
}
