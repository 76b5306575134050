/*
 * Drives MainActivity under Robolectric, started through Host, and checks its behaviour from the
 * outside: each test clicks views or speed-dial actions, advances the main looper clock, and then
 * reads the play service state, the GIF view, the ad fields, files in Downloads and the intents
 * the shadows record. A create listener keeps the shadow of the newest media player, so assertions
 * about a sound's source and position concern the player that the latest play created.
 */
package com.tw.melvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.tw.melvador.play.SirenPlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shadow of the most recently created MediaPlayer; each play replaces the player, so this
     * follows the current sound.
     */
    private ShadowMediaPlayer player;

    @Before
    public void catchPlayers() {
        // Registered before every test so players created by any press are caught.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private static void idle(int ms) {
        // Moves the main looper clock forward by ms and runs tasks that fall due, which is how
        // simulated playback advances and completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void press(MainActivity activity) {
        activity.mainButton.performClick();
        // A zero-length idle runs what the click posted without letting the sound progress.
        idle(0);
    }

    /** Lets the drawer slide: its animation runs only while the window is drawn. */
    private static void drawFrames(MainActivity activity) {
        // Sixty 16 ms steps give about 960 ms of clock, each followed by a draw.
        for (int i = 0; i < 60; i++) {
            idle(16);
            Host.drawScreen(activity);
        }
    }

    private static void select(MainActivity activity, int actionId) {
        ((FabWithLabelView) activity.speedDialView.findViewById(actionId)).getFab().performClick();
        idle(0);
    }

    private static Bitmap bitmap(Drawable drawable) {
        // Compares by the underlying Bitmap because the button's state drawables need not be the
        // same Drawable objects as the entry's.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private static File downloaded(String name) {
        // The Downloads folder that Host creates, where downloads and shares write their copies.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static void grantStorage() {
        // Without these grants the download action requests permission instead of writing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void startsFromLauncherWithServiceBoundAndAds() {
        MainActivity activity = Host.start().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The service is both started and bound, and the bound instance is the one Host created.
        assertEquals(SirenPlayService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertSame(Host.service, activity.playService);
        assertTrue(activity.bound);
        assertTrue(activity.mainButton.isEnabled());
        Drawable gif = activity.gifImageView.getDrawable();
        assertEquals("siren.gif is square", gif.getIntrinsicWidth(), gif.getIntrinsicHeight());
        assertEquals(5, activity.speedDialView.getActionItems().size());

        // All five entries fit, so every row is a laid-out child and the child index matches the
        // list position.
        assertEquals(5, activity.mRecyclerView.getChildCount());
        assertEquals(1, activity.mRecyclerView.getItemDecorationCount());
        assertEquals("Siren Head", ((TextView) activity.mRecyclerView.getChildAt(0)).getText().toString());
        assertEquals("Fart", ((TextView) activity.mRecyclerView.getChildAt(4)).getText().toString());

        // The banner sits as the first child of adContainer, with the release banner unit id and a
        // request already made.
        assertSame(activity.mAdView, activity.adContainer.getChildAt(0));
        assertSame(AdSize.BANNER, activity.mAdView.adSize);
        assertEquals(activity.getString(R.string.release_banner_ad), activity.mAdView.adUnitId);
        assertNotNull(activity.mAdView.adRequest);
        assertNotNull(activity.mInterstitialAd);
    }

    @Test
    public void pressPlaysSoundAndGifFollowsUntilItEnds() {
        MainActivity activity = Host.start().get();

        press(activity);
        // State 4 is playing, and the first entry's sound is herovoice; the GIF animates with it.
        assertEquals(4, activity.playService.getPlayState());
        assertEquals(R.raw.herovoice, player.getSourceResId());
        assertTrue(activity.gifImageView.animating);

        // SOUND_MS is 1000, so 1100 ms lets the sound complete; completion stops the service to
        // state 1, and the GIF must stop with it.
        idle(Host.SOUND_MS + 100);
        assertEquals(1, activity.playService.getPlayState());
        assertFalse(activity.gifImageView.animating);
    }

    @Test
    public void playerErrorBringsGifInLineWithService() {
        MainActivity activity = Host.start().get();
        press(activity);
        assertTrue(activity.gifImageView.animating);

        // The service's onError reports state 6, then stores 1 without notifying, which is why 1
        // is read here.
        player.invokeErrorListener(1, 0);
        idle(0);
        assertEquals(1, activity.playService.getPlayState());
        assertFalse(activity.gifImageView.animating);
    }

    @Test
    public void pressBeforeServiceConnectsShowsWait() {
        // Only created, so the service is neither started nor bound yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        activity.mainButton.performClick();
        assertEquals(activity.getString(R.string.service_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyThirdPressShowsInterstitialThenResumes() {
        MainActivity activity = Host.start().get();
        InterstitialAd first = activity.mInterstitialAd;

        // Presses one and two play without an ad and leave the loaded interstitial in place.
        press(activity);
        press(activity);
        assertSame(first, activity.mInterstitialAd);
        // 300 ms of progress, so a restart can be told apart from a resume.
        idle(300);

        // The third press is the ad turn: the sound continues from its interrupted position rather
        // than restarting, and the shown interstitial is replaced by a fresh one.
        press(activity);
        assertEquals(4, activity.playService.getPlayState());
        assertTrue("resumed where it was interrupted", player.getCurrentPositionRaw() >= 300);
        assertNotSame(first, activity.mInterstitialAd);
        assertNotNull(activity.mInterstitialAd);

        // With no interstitial held, the sixth press plays at once.
        press(activity);
        press(activity);
        activity.mInterstitialAd = null;
        press(activity);
        assertEquals(4, activity.playService.getPlayState());
        // Position 0 shows a fresh play, not a resume.
        assertEquals(0, player.getCurrentPositionRaw());
    }

    @Test
    public void pressCounterLastsIntoNewActivity() {
        ActivityController<MainActivity> controller = Host.start();
        press(controller.get());
        press(controller.get());
        controller.pause().stop().destroy();
        // Two presses leave show_ads at 3 in the settings preferences, and destroying the activity
        // keeps it.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt("show_ads", 0));

        controller = Host.start();
        MainActivity activity = controller.get();
        InterstitialAd held = activity.mInterstitialAd;
        // The new activity continues from that count, so its first press is the ad turn and
        // replaces the held ad.
        press(activity);
        assertNotSame(held, activity.mInterstitialAd);

        // An ad dismissed after launcher mode's onStop dropped the service must not crash.
        controller.pause().stop();
        held.callback.onAdDismissedFullScreenContent();
        // Launcher mode's onStop cleared playService, and it must still be null after the
        // dismissal.
        assertNull(activity.playService);
    }

    @Test
    public void choosingSoundsFromDrawerChangesScreenAndSound() {
        MainActivity activity = Host.start().get();
        press(activity);

        // The drawer slides only while frames are drawn, so opening and closing it each need
        // drawFrames.
        activity.moreButton.performClick();
        drawFrames(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));

        activity.mRecyclerView.getChildAt(1).performClick();
        drawFrames(activity);
        // Choosing another entry stops the sound to state 1 and closes the drawer.
        assertEquals(1, activity.playService.getPlayState());
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertSame(activity.soundItems.get(1).getBackground(), activity.rootLayout.getBackground());
        StateListDrawable button = (StateListDrawable) activity.mainButton.getBackground();
        // State 0 holds the pressed image and state 1 the normal one; StateListDrawable picks the
        // first state that matches, in order.
        assertSame(bitmap(activity.soundItems.get(1).getPressedDrawable()), bitmap(button.getStateDrawable(0)));
        assertSame(bitmap(activity.soundItems.get(1).getNormalDrawable()), bitmap(button.getStateDrawable(1)));
        Drawable gif = activity.gifImageView.getDrawable();
        // A drawable taller than it is wide shows that the GIF was swapped for the chosen entry's.
        assertTrue("coffin.gif is upright", gif.getIntrinsicWidth() < gif.getIntrinsicHeight());

        View gifView = activity.gifImageView;
        // The third entry has no GIF: the field is cleared and the old view is made INVISIBLE.
        activity.mRecyclerView.getChildAt(2).performClick();
        assertNull(activity.gifImageView);
        assertEquals(View.INVISIBLE, gifView.getVisibility());

        press(activity);
        // A press after the change plays the new entry's sound.
        assertEquals(R.raw.dog_bark, player.getSourceResId());
    }

    @Test
    public void downloadAsksPermissionThenCopiesOnce() throws Exception {
        MainActivity activity = Host.start().get();
        File file = downloaded("herovoice.mp3");

        select(activity, R.id.fab_download_action);
        // Without the permission the action only requests it, and nothing is written.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(file.exists());

        grantStorage();
        select(activity, R.id.fab_download_action);
        try (InputStream raw = activity.getResources().openRawResource(R.raw.herovoice)) {
            // With the permission the raw resource is copied byte for byte under herovoice.mp3.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        // A marker byte shows whether a second download overwrites; it must not, and the toast
        // says the file exists.
        Files.write(file.toPath(), new byte[]{1});
        select(activity, R.id.fab_download_action);
        assertEquals(activity.getString(R.string.file_exsits), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void shareSoundPausesSharesFileAndResumesAfterAd() {
        grantStorage();
        MainActivity activity = Host.start().get();
        press(activity);
        InterstitialAd held = activity.mInterstitialAd;

        select(activity, R.id.fab_share_sound_action);
        // Sharing pauses the sound (state 5) and first copies it to Downloads.
        assertEquals(5, activity.playService.getPlayState());
        assertTrue(downloaded("herovoice.mp3").exists());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 10 marks a sound share; the inner SEND intent carries a content URI from
        // the app's file provider with a read grant.
        assertEquals(10, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.tw.melvador.fileprovider", uri.getAuthority());

        // Returning from the chooser brings a new interstitial and resumes the sound to state 4.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(4, activity.playService.getPlayState());
        assertNotSame(held, activity.mInterstitialAd);
    }

    @Test
    public void shareAppPausesAndSharesLink() {
        MainActivity activity = Host.start().get();
        press(activity);

        select(activity, R.id.fab_share_app_action);
        // Sharing the app also pauses the sound; its chooser uses request code 9 and a plain-text
        // message ending with the app's link.
        assertEquals(5, activity.playService.getPlayState());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.subject_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.siren_head_uri)));
    }

    @Test
    public void moreAppsWithNoStoreReportsError() {
        MainActivity activity = Host.start().get();
        // With activity checking on, starting an intent that no activity matches throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        select(activity, R.id.fab_more_apps_action);
        // The exception is caught and logged under ErrorReporter's tag, and the activity does not
        // finish.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).throwable instanceof ActivityNotFoundException);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void privacyPolicyOpensAndShowsPolicy() {
        MainActivity activity = Host.start().get();

        select(activity, R.id.fab_privacy_action);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run the recorded intent, so the privacy screen is built from it to
        // check its text.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals(privacy.getString(R.string.privacy_policy),
                ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString());
    }

    @Test
    public void backStopsPlayingSound() {
        ActivityController<MainActivity> controller = Host.start();
        press(controller.get());
        controller.get().onBackPressed();
        // In launcher mode the stopped state is checked after onPause; with ACTION_VIEW it already
        // holds right after back.
        controller.pause();
        assertEquals(1, Host.service.getPlayState());
        assertTrue(controller.get().isFinishing());

        controller = Host.start(new Intent(Intent.ACTION_VIEW));
        press(controller.get());
        controller.get().onBackPressed();
        assertEquals(1, Host.service.getPlayState());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void otherActionKeepsServiceAndResetsItOnConnect() {
        ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_VIEW));
        MainActivity activity = controller.get();
        // A non-launcher intent takes a wake lock.
        assertNotNull(activity.wakeLock);

        press(activity);
        controller.pause().stop();
        // Stopping here keeps the service reference and unbinds nothing.
        assertSame(Host.service, activity.playService);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());

        controller.restart().resume();
        // On reconnect the service is reset to 1 while the sound stays loaded and paused, ready
        // for resume.
        assertEquals(1, Host.service.getPlayState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        controller.pause().stop().destroy();
        // Destroy releases the wake lock but does not stop the service.
        assertFalse(activity.wakeLock.isHeld());
        assertNull(shadowOf(activity).getNextStoppedService());
    }

    @Test
    public void launcherModeUnbindsOnStopAndStopsServiceOnDestroy() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();

        // Launcher mode unbinds on stop, clearing playService and recording one unbound
        // connection.
        controller.pause().stop();
        assertNull(activity.playService);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        controller.destroy();
        // Destroy then stops the service.
        assertEquals(SirenPlayService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
