package com.tw.melvador.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.tw.melvador.R;

/**
 * Plays the app's raw sounds. Play states: 1 stopped (also the first state and after a sound
 * ends), 4 playing, 5 paused, 6 error; each change goes to the listener.
 */
public class SirenPlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String CHANNEL_ID = "play";

    public interface PlayStateListener {
        void onPlayStateChanged(int state);

        void onPlayProgress(int state);
    }

    public interface PlaybackCallbacks {
    }

    public class LocalBinder extends Binder {
        public SirenPlayService getService() {
            return SirenPlayService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private PlayStateListener listener;
    // The loaded sound: playing, paused, or interrupted and reset. Null once stopped or ended.
    private MediaPlayer player;
    private int playState = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void setPlayStateChangedListener(PlayStateListener listener) {
        this.listener = listener;
    }

    public int getPlayState() {
        return playState;
    }

    /** Plays the raw resource from its start, replacing whatever was loaded. */
    public void play(int rawResId) {
        release();
        player = MediaPlayer.create(this, rawResId);

        if (player == null) {
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.start();
        setPlayState(4);
    }

    public void pause() {
        if (playState == 4) {
            player.pause();
            setPlayState(5);
        }
    }

    /** Carries on a paused or interrupted sound from where it was. */
    public void resume() {
        if (player != null && playState != 4) {
            player.start();
            setPlayState(4);
        }
    }

    public void stop() {
        release();
        setPlayState(1);
    }

    /** Cuts the output off at once; the sound stays loaded where it was. */
    public void interrupt() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /** Back to state 1, keeping the sound loaded for a later resume(). */
    public void reset() {
        setPlayState(1);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    /** The error is reported as state 6; the player is dropped, so the service is stopped after it. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setPlayState(6);
        playState = 1;
        return true;
    }

    private void setPlayState(int state) {
        playState = state;

        if (listener != null) {
            listener.onPlayStateChanged(state);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
