/*
 * Opens MainActivity on panel 2 for the delivery guide and panel 3 for the poster, then reads and
 * taps their views through MainActivityTest's helpers. The guide test compares the text on screen
 * with Delivery's STEPS and TROUBLE tables. The poster test fills posterFields and checks the
 * note, the image and the saved PNG. Native graphics mode makes Robolectric render the poster into
 * a real bitmap.
 */
package com.jalnedex.agent;

import static com.jalnedex.agent.MainActivityTest.shows;
import static com.jalnedex.agent.MainActivityTest.tap;
import static com.jalnedex.agent.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The delivery guide and the bill poster, on their MainActivity panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidePosterTest {

    @Test public void guideShowsEveryStepAndCopiesItsLine() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.show(2);
        // Each step shows as its 1-based number, a dot and its first column; for example, the
        // first row shows as "1. " followed by STEPS[0][0].
        for (int i = 0; i < Delivery.STEPS.length; i++) assertTrue(shows(a.panels[2], (i + 1) + ". " + Delivery.STEPS[i][0]));
        for (String[] t : Delivery.TROUBLE) assertTrue(shows(a.panels[2], t[0]));
        // The label's leading space is part of the exact text tap looks for, and the first match
        // copies STEPS[0][2].
        tap(a.panels[2], " 复制这句");
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals(Delivery.STEPS[0][2], cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void posterIsDrawnFromFourNumbersAndAnEmptyFieldIsTold() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.show(3);
        File out = new File(a.getCacheDir(), "话费对比.png");
        // Only three of the four fields are filled, so the note names the empty fourth field and
        // no PNG is written.
        a.posterFields[0].setText("129");
        a.posterFields[1].setText("30");
        a.posterFields[2].setText("59");
        tap(a.panels[3], "生成海报");
        assertEquals("请先填「新套餐流量（G）」", a.posterNote.getText().toString());
        assertFalse(out.exists());

        a.posterFields[3].setText("100");
        tap(a.panels[3], "生成海报");
        // waitFor idles the main looper until the image view has a drawable.
        waitFor(() -> a.posterImage.getDrawable() != null);
        assertEquals(1080, ((BitmapDrawable) a.posterImage.getDrawable()).getBitmap().getWidth());
        assertTrue(out.length() > 0);
    }
}
