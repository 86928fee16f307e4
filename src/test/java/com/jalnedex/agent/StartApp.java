/*
 * The steps run in a fixed order. Memory, storage and the native library folder are registered
 * before the activity is built. The loop then lets background work and started services run. Only
 * after that is the panel chosen and the view tree drawn at a fixed phone size.
 */
package com.jalnedex.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's start, with Robolectric as the phone (not part of the normal test run):
 *   mvn -B test -Dtest=StartApp -Dyf.host=http://127.0.0.1:8090 [-Dpanel=N]
 * It sets what a device would report, launches MainActivity, creates the services the app starts,
 * lets the background work finish, prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPanelTest.memory(app, 8, 3);
        // 64 GB in 4096-byte blocks is 16,777,216 blocks, and half of them are reported free and
        // available.
        int blocks = (int) (64L * 1024 * 1024 * 1024 / 4096);
        ShadowStatFs.registerStats(app.getFilesDir(), blocks, blocks / 2, blocks / 2);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks / 2, blocks / 2);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until && !KbIndex.ready()) MainActivityTest.waitFor(() -> true);
        // Robolectric only records started services, so over forty rounds of idling and 50 ms
        // sleeps, each recorded Intent is built into its Service class and run through create and
        // onStartCommand here.
        for (int i = 0; i < 40; i++) {
            MainActivityTest.waitFor(() -> true);
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null)
                Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(android.app.Service.class), s).create().startCommand(0, 1);
            Thread.sleep(50);
        }
        // -Dpanel picks the panel to show; without it, the activity's current panel is kept.
        a.show(Integer.getInteger("panel", a.shown));

        View root = a.getWindow().getDecorView();
        for (String t : MainActivityTest.texts(root)) if (!t.isEmpty()) System.out.println("screen: " + t);
        // Measuring and laying out at exactly 1080×1920 fixes the view sizes to the bitmap's
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screenshot: " + new File("target/start.png").getAbsolutePath());
    }
}
