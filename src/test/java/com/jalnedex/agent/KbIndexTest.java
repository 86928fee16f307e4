/*
 * Loads the answer library from the app's assets through KbIndex and checks that one new phrasing
 * finds its entry. It also walks every field of R's nested classes and checks that each id maps
 * back to a resource with the same name.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The answer library from the app's own assets, and the resources R.java names. */
@RunWith(RobolectricTestRunner.class)
public class KbIndexTest {

    @Test public void loadsAssetsAndMatchesANewPhrasing() {
        Application app = RuntimeEnvironment.getApplication();
        KbIndex.ensure(app);
        assertTrue(KbIndex.ready());
        assertTrue(KbIndex.TITLES.length >= 20);
        assertEquals(1, KbIndex.builtinVersion(app));
        // hit returns an array whose slot 1 holds the matched title and slot 2 the answer text,
        // for a phrasing that differs from the stored question.
        Object[] hit = KbIndex.hit("我的手机卡丢了咋办");
        assertEquals("手机卡丢了怎么补卡", hit[1]);
        assertTrue(((String) hit[2]).contains("挂失"));
    }

    @Test public void everyRFieldNamesItsEntryInTheApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // getResourceEntryName throws for an id the app lacks, so a stale R field fails
                // the test.
                String name = app.getResources().getResourceEntryName(f.getInt(null));
                assertEquals(f.getName(), name);
            }
        }
    }
}
