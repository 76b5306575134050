package com.tw.melvador;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity from the launcher intent, resumed with the service bound, its screen
 * drawn for real into target/screen.png. Run by name (see README); it needs Robolectric's native
 * graphics runtime, which the pinned runtime ships for x86-64 Linux.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start().get();
        assertSame(Host.service, activity.playService);

        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Host.drawScreen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
