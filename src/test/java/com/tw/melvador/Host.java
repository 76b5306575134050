package com.tw.melvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tw.melvador.play.SirenPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The host's part of starting the app, done as Android would do it: the play service is created
 * and started, its binder registered for bindService, the raw sounds known to the media player,
 * the public Downloads folder made on the external storage, and MainActivity started with the
 * given intent and brought to resumed.
 */
public final class Host {

    public static final int SOUND_MS = 1000;
    public static final int[] SOUNDS = {R.raw.herovoice, R.raw.coffin, R.raw.dog_bark, R.raw.no_god, R.raw.fart};

    public static SirenPlayService service;

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The GIF is read on the calling thread; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        for (int id : SOUNDS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        }

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());

        service = Robolectric.buildService(SirenPlayService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SirenPlayService.class), service.onBind(null));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Draws the activity's window as the screen shows it. */
    public static Bitmap drawScreen(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
