/*
 * Runs a soundboard screen: a drawer list of sounds, one main button that plays the selected sound
 * through a bound SirenPlayService, an animated GIF that follows playback state, speed-dial
 * actions for sharing and saving, and banner plus interstitial ads. onResume starts and binds the
 * service, and once it connects syncWithService registers this activity as the play-state listener
 * and posts the current state to a Handler. That Handler maps state codes onto restarting,
 * stopping or pausing the GIF. Selecting a list item swaps soundResId, soundName, soundFileName
 * and the button and background drawables, which the play, share and save paths then read.
 * playState, sampled before a play or share, decides whether closing an interstitial resumes the
 * paused sound or starts the selected one, and runFromLauncher changes unbinding, service
 * stopping, wake-lock use and Back handling.
 */
package com.tw.melvador;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.tw.melvador.play.SirenPlayService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceStore;
import unnamed.DrawableLoader;
import unnamed.SoundListAdapter;
import unnamed.SoundItem;
import unnamed.ListDividerDecoration;
import unnamed.ErrorReporter;
import unnamed.Analytics;

/**
 * Acts as the service's play-state listener, the click listener for the drawer button and the list
 * adapter's selection listener, so all three kinds of callback land on this one instance and read
 * or change its shared fields.
 */
public class MainActivity extends AppCompatActivity implements
        SirenPlayService.PlayStateListener, View.OnClickListener, SoundListAdapter.OnSoundSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created only when the activity was not started from the launcher, and released in onDestroy
     * in that same mode; it stays null otherwise, which releaseWakeLock tolerates.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Set at the end of onCreate, after setupViews, so onResume only re-enables mainButton once
     * that view has been looked up.
     */
    public boolean initialized = false;
    /**
     * Set once GIF bytes have been handed to the view; restartGifAnimation does nothing until
     * then.
     */
    public boolean gifLoaded = false;
    /**
     * Decided by checkLauncherIntent from the intent action; it defaults to true, so a null intent
     * counts as a launcher start.
     */
    public boolean runFromLauncher = true;

    /**
     * Non-null only between onServiceConnected and an unbind or disconnect, so most callers check
     * it before use.
     */
    public SirenPlayService playService = null;
    /**
     * Latest GIF decode task; loadGif cancels it before starting a new one.
     */
    public GifLoadTask gifLoadTask = null;
    public String pendingName = null;

    public AssetManager assetManager = null;
    public AssetFileDescriptor assetFileDescriptor = null;

    public RecyclerView mRecyclerView;

    /**
     * Set by onBackPressed and cleared by the next onPause, so only a pause caused by Back stops a
     * playing sound.
     */
    public boolean backPressed = false;

    /**
     * Holds at most one loaded interstitial; it is cleared after being dismissed or failing to
     * show, and a new load starts at once so the next ad slot usually has one ready.
     */
    public InterstitialAd mInterstitialAd;
    public int lastAdIndex = -1;

    public ConstraintLayout rootLayout;

    /**
     * The five selectable sounds, built by loadSoundItems and handed to the adapter.
     */
    public ArrayList<SoundItem> soundItems = null;

    public SoundListAdapter adapter = null;
    public DrawerLayout drawerLayout;
    public Button moreButton;
    public SpeedDialView speedDialView;

    public GifImageView gifImageView;
    public Button mainButton;
    /**
     * True after bindService succeeded; it guards unbindService in onStop and onDestroy.
     */
    public boolean bound = false;
    /**
     * Snapshot of the service state taken when the main button or a share action is used; the
     * value 4, a playing sound, makes the ad and result paths resume instead of starting playback.
     */
    public int playState = 1;
    /**
     * The current selection starts on the first sound; these three fields are replaced together in
     * onSoundSelected.
     */
    public String soundFileName = "herovoice.mp3";
    public String soundName = "herovoice";
    public int soundResId = R.raw.herovoice;
    public FrameLayout adContainer;
    public AdView mAdView;

    /**
     * Binding is the only place playService is set.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get SirenPlayService instance
            SirenPlayService.LocalBinder binder = (SirenPlayService.LocalBinder) service;
            playService = binder.getService();
            // Syncing right after connecting makes the GIF reflect whatever the service is already
            // doing and subscribes the activity to further state changes.
            syncWithService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs when the service connection is lost, not on unbind; clearing both fields makes
            // the next onResume start and bind the service again.
            bound = false;
            playService = null;
        }
    };

    /**
     * Message codes are service play states: 4 restarts the GIF, 1 stops it, 5 pauses it and 6
     * re-reads the service state. Once the service is gone or the activity is finishing, messages
     * return false without touching views.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (playService != null && !isFinishing()) {

                switch (msg.what) {

                    case 4:
                        restartGifAnimation();
                        break;
                    case 1:
                        stopGifAnimation();
                        break;
                    case 5:
                        pauseGifAnimation();
                        break;


                    // Code 6 asks the service again, and handleStateChange reposts the answer
                    // unless it is still 6, so this case cannot repost itself.
                    case 6:
                        if (playService != null) {
                            handleStateChange(playService.getPlayState());
                        }
                        break;
                }

                return true;
            }
            return false;
        }
    });

    public SirenPlayService.PlaybackCallbacks playStateCallbacks = new SirenPlayService.PlaybackCallbacks() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are initialised first because later code reads and writes PreferenceStore,
        // including the ad counter in showAdOrPlay and the flag set on I/O failures.
        PreferenceStore.init(getApplicationContext());

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Adds the fullscreen flag to the existing window attributes rather than replacing them.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.activity_main);

        // checkLauncherIntent also sets runFromLauncher, which has to be known before the
        // wake-lock decision below.
        if (!checkLauncherIntent()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }


        if (!runFromLauncher) {

            // Non-launcher starts get a dim-screen wake lock; it is created here and released in
            // onDestroy.
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            }
        }

        // setupViews has to run before initialized is set and before loadGif, because both depend
        // on views it looks up.
        setupViews();

        initialized = true;

        // The default selection is the first sound item, whose GIF asset this is, so its animation
        // starts loading in the background.
        loadGif("siren.gif");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (playService == null) {
            // While the service is being started and bound the button is disabled; it is
            // re-enabled below once binding is requested, and presses before onServiceConnected
            // hit the null check in the click handler and show a wait message.
            disablePlayButton();

            // On API 26 and later the service is started as a foreground service; either call
            // returns null when the service cannot be found, and the activity then closes.
            ComponentName serviceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? startForegroundService(new Intent(this, SirenPlayService.class))
                    : startService(new Intent(this, SirenPlayService.class));

            if (serviceName == null) {
                finish();
                return;
            }

            // playService is not set here but later, asynchronously, in onServiceConnected;
            // BIND_AUTO_CREATE creates the service if needed while bound.
            bound = bindService(new Intent(this, SirenPlayService.class), serviceConnection, BIND_AUTO_CREATE);

            if (!bound) {
                finish();
                return;
            }

            if (initialized) {
                enablePlayButton();
            }
        } else {
            // Already connected: re-registering the listener and reposting the current state keeps
            // the GIF in step with playback after the user returns.
            syncWithService();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only launcher starts drop the binding when the screen is hidden; clearing playService
        // makes onResume bind again on return.
        if (runFromLauncher && playService != null && bound) {
            unbindService(serviceConnection);
            bound = false;
            playService = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        // Launcher mode stops the started service, ending playback with the screen; in the other
        // mode the service is left running and only the wake lock is released.
        if (runFromLauncher) {
            stopService(new Intent(this, SirenPlayService.class));
        }

        if (!runFromLauncher) {
            releaseWakeLock();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backPressed = true;

        // A non-launcher start stops playback and finishes directly; the launcher case uses
        // default Back handling, and onPause then stops a playing sound because backPressed is
        // set.
        if (!runFromLauncher) {

            if (playService != null) {
                playService.stop();
                finish();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        if (backPressed) {

            // state 4: a sound is playing
            if (playService != null && runFromLauncher && playService.getPlayState() == 4) {
                playService.stop();
            }
        }

        backPressed = false;
        super.onPause();
    }

    /**
     * Launcher mode means no action, ACTION_MAIN or this activity's own action string; any other
     * action sets runFromLauncher to false, and a null intent leaves the default true.
     */
    public final boolean checkLauncherIntent() {
        final Intent intent = getIntent();

        if (intent != null) {
            final String action = intent.getAction();

            if (action == null) {
                runFromLauncher = true;
            } else {
                runFromLauncher = action.equals(Intent.ACTION_MAIN) || action.equals("com.tw.melvador.MainActivity");
            }
        }

        return true;
    }

    /**
     * On API 23 and later, requests whichever of the two storage permissions are missing with
     * request code 1 and returns false so the caller abandons the action; the user has to repeat
     * it after granting. Before API 23 permissions are granted at install time, so it returns
     * true.
     */
    public final boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int writeResult = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readResult = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            boolean needRequest = false;
            List<String> requestList = new ArrayList<>();

            if (writeResult != PackageManager.PERMISSION_GRANTED){
                requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                needRequest = true;
            }

            if (readResult != PackageManager.PERMISSION_GRANTED){
                requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                needRequest = true;
            }

            if (needRequest) {

                requestPermissions(requestList.toArray(new String[requestList.size()]), 1);
                return false;
            }
        }

        return true;
    }


    /**
     * Tolerates a lock that was never created or is not currently held.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public final void disablePlayButton() {
        mainButton.setEnabled(false);
    }

    public final void enablePlayButton() {
        disablePlayButton();
        mainButton.setEnabled(true);
    }

    /**
     * Loads asynchronously; until onAdLoaded runs, mInterstitialAd stays null and the show paths
     * play directly. Each newly loaded ad needs its own full-screen callback, so
     * setFullScreenCallback is attached here.
     */
    public final void loadInterstitialAd() {
        try {
            InterstitialAd.load(MainActivity.this, getString(R.string.release_insert_image_video), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        setFullScreenCallback();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
            });
        }catch (Exception ex){
            ErrorReporter.getInstance().report(ex);
        }

    }

    public final void setupViews() {
        mRecyclerView = findViewById(R.id.list_view);
        rootLayout = findViewById(R.id.root);

        ListDividerDecoration itemDecoration = new ListDividerDecoration(this, LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setHasFixedSize(true);

        // Items have to exist before setupAdapter, because the adapter is built around this list.
        loadSoundItems();
        setupAdapter();

        drawerLayout = findViewById(R.id.drawer_layout);

        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        // Setup speed dial
        speedDialView = findViewById(R.id.speedDial);

        // Five actions are added; the listener below dispatches on each item's id, so their order
        // only affects layout.
        speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.fab_more_apps_action, R.drawable.ic_more)
                        .setFabBackgroundColor(getResources().getColor(R.color.black))
                        .setFabImageTintColor(getResources().getColor(R.color.white))
                        .setLabel(R.string.more_apps)
                        .setLabelBackgroundColor(Color.WHITE)
                        .create());

        speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.fab_share_app_action, R.drawable.ic_share_app)
                        .setFabBackgroundColor(getResources().getColor(R.color.black))
                        .setFabImageTintColor(getResources().getColor(R.color.white))
                        .setLabel(R.string.share_the_app)
                        .setLabelBackgroundColor(Color.WHITE)
                        .create());

        speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.fab_download_action, R.drawable.ic_download)
                        .setFabBackgroundColor(getResources().getColor(R.color.black))
                        .setFabImageTintColor(getResources().getColor(R.color.white))
                        .setLabel(R.string.download_sound)
                        .setLabelBackgroundColor(Color.WHITE)
                        .create());

        speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.fab_share_sound_action, R.drawable.ic_share_sound)
                        .setFabBackgroundColor(getResources().getColor(R.color.black))
                        .setFabImageTintColor(getResources().getColor(R.color.white))
                        .setLabel(R.string.share_the_sound)
                        .setLabelBackgroundColor(Color.WHITE)
                        .create());

        speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.fab_privacy_action, R.drawable.ic_privacy_tip)
                        .setFabBackgroundColor(getResources().getColor(R.color.black))
                        .setFabImageTintColor(getResources().getColor(R.color.white))
                        .setLabel(R.string.settings_privacy_policy)
                        .setLabelBackgroundColor(Color.WHITE)
                        .create());

        speedDialView.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {

            @Override
            public boolean onActionSelected(SpeedDialActionItem speedDialActionItem) {
                // Returning false closes the speed dial after the action; the download branch
                // returns true when the file already exists, leaving the dial open.
                switch (speedDialActionItem.getId()) {

                    case R.id.fab_privacy_action:
                        PrivacyActivity.start(MainActivity.this);
                        break;

                    case R.id.fab_share_app_action:
                        if (playService != null) {
                            // A playing sound is paused and playState remembered, so returning
                            // from the chooser can resume it through onActivityResult or the
                            // interstitial callback.
                            playState = playService.getPlayState();

                            if (playState == 4) {
                                playService.pause();
                            }
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.subject_share) + " " + getString(R.string.siren_head_uri));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
                        Intent chooser = Intent.createChooser(intent, getString(R.string.subject_share));
                        startActivityForResult(chooser, 9);
                        break;

                    case R.id.fab_share_sound_action:
                        // Without storage permission the request is raised and nothing is shared
                        // this time.
                        if (!checkStoragePermissions()){
                            return false;
                        }

                        if (playService != null) {
                            playState = playService.getPlayState();

                            if (playState == 4) {
                                playService.pause();
                            }
                        }

                        try {
                            // The sound is copied once into the public Downloads folder under its
                            // file name and reused afterwards; the share then points a
                            // FileProvider URI at that path.
                            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName);

                            if (!f.exists()) {
                                try (InputStream input = getResources().openRawResource(soundResId);
                                     FileOutputStream output = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName))) {
                                    byte[] buffer = new byte[1024];
                                    int size = 0;

                                    // Copies in 1024-byte chunks: a 2500-byte resource is written
                                    // as 1024, 1024 and 452 bytes before read returns -1.
                                    while ((size = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, size);
                                    }
                                }
                            }
                        }catch (IOException e){
                            // After a copy failure a preference flag is set and the partial file
                            // is deleted, so the next attempt copies from scratch instead of
                            // finding a truncated file that passes the exists check.
                            PreferenceStore.putBoolean("has_grade", true);
                            e.printStackTrace();
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName).delete();
                        }

                        Intent shareSoundIntent = new Intent(Intent.ACTION_SEND);
                        // The authority has to match the provider declared for this package;
                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the provider's configured paths.
                        Uri uri = FileProvider.getUriForFile(MainActivity.this,
                                getApplicationContext().getPackageName() + ".fileprovider",
                                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + soundFileName));
                        // The read grant lets the chosen app open the content URI without storage
                        // permission of its own.
                        shareSoundIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareSoundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareSoundIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareSoundIntent.setType("audio/*");

                        // onActivityResult does not look at the request code; any return from the
                        // chooser goes through showAdAfterResult.
                        startActivityForResult(Intent.createChooser(shareSoundIntent, getString(R.string.share_file)), 10);
                        break;

                    case R.id.fab_more_apps_action:
                        try {
                            // A device with no app that can view the store link throws
                            // ActivityNotFoundException, which is reported instead of crashing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample Studio")));
                        } catch (ActivityNotFoundException ex) {
                            ErrorReporter.getInstance().report(ex);
                        }
                        break;

                    case R.id.fab_download_action:
                        if (!checkStoragePermissions()){
                            return false;
                        }

                        try {
                            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName);

                            // An existing file is left as it is and only a toast is shown.
                            if (f.exists()){
                                Toast.makeText(MainActivity.this, getString(R.string.file_exsits), Toast.LENGTH_SHORT).show();
                                return true;
                            }else {
                                try (InputStream input = getResources().openRawResource(soundResId);
                                     FileOutputStream output = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName))) {
                                    byte[] buffer = new byte[1024];
                                    int size = 0;

                                    while ((size = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, size);
                                    }
                                }

                                Toast.makeText(MainActivity.this, getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                            }
                        }catch (IOException e){
                            PreferenceStore.putBoolean("has_grade", true);
                            e.printStackTrace();
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), soundFileName).delete();
                        }
                        break;
                }

                return false;
            }
        });

        speedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {

            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {
            }
        });

        //Setup player
        gifImageView = findViewById(R.id.gifImageView);
        mainButton = findViewById(R.id.buttons);

        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (playService != null) {
                    // The service state is sampled before deciding, because showAdThenPlay and the
                    // ad callbacks branch on whether a sound was already playing.
                    playState = playService.getPlayState();
                    showAdOrPlay();
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.service_wait), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setupAds();
        initTracking();
    }

    /**
     * Requires a non-null playService. In non-launcher mode the service is interrupted and reset
     * so playback starts fresh, then the current state code is posted so the GIF catches up.
     */
    public final void syncWithService() {
        playService.setPlayStateChangedListener(this);

        if (!runFromLauncher) {
            playService.interrupt();
            playService.reset();
        }

        // Going through the handler applies the same service and finishing checks as live state
        // callbacks.
        handler.sendEmptyMessage(playService.getPlayState());
    }

    public final void setupAdapter(){
        adapter = new SoundListAdapter(this, soundItems);
        adapter.setOnSoundSelectedListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Reuses the existing list object so an adapter already holding it sees the new contents. Each
     * entry carries a display name, three drawables, sound name, file name, raw resource, GIF
     * asset name and GIF flag; only the first two entries have GIF assets, the rest pass an empty
     * name and false.
     */
    public final void loadSoundItems(){
        if (soundItems == null){
            soundItems = new ArrayList<SoundItem>();
        }

        soundItems.clear();
        soundItems.add(new SoundItem(getResources().getString(R.string.siren_head_name), DrawableLoader.getDrawable(this, R.drawable.btn),
                DrawableLoader.getDrawable(this, R.drawable.btn_down), DrawableLoader.getDrawable(this, R.drawable.bg_home), "herovoice", "herovoice.mp3", R.raw.herovoice, "siren.gif", true));
        soundItems.add(new SoundItem(getResources().getString(R.string.coffin_dance_name), DrawableLoader.getDrawable(this, R.drawable.btn_up_coffindance),
                DrawableLoader.getDrawable(this, R.drawable.btn_press_coffindance), DrawableLoader.getDrawable(this, R.drawable.bg_home_coffin), "coffin", "coffin.mp3", R.raw.coffin, "coffin.gif", true));
        soundItems.add(new SoundItem(getResources().getString(R.string.dog_bark_name), DrawableLoader.getDrawable(this, R.drawable.btn_up_dogbark),
                DrawableLoader.getDrawable(this, R.drawable.btn_press_dog_bark), DrawableLoader.getDrawable(this, R.drawable.bg_home_dog_bark), "dog_bark", "dog_bark.mp3", R.raw.dog_bark, "", false));
        soundItems.add(new SoundItem(getResources().getString(R.string.no_god_name), DrawableLoader.getDrawable(this, R.drawable.btn_up_nogod),
                DrawableLoader.getDrawable(this, R.drawable.btn_press_nogod), DrawableLoader.getDrawable(this, R.drawable.bg_home_no_god), "no_god", "no_god.mp3", R.raw.no_god, "", false));
        soundItems.add(new SoundItem(getResources().getString(R.string.fart_name), DrawableLoader.getDrawable(this, R.drawable.btn_up_fart),
                DrawableLoader.getDrawable(this, R.drawable.btn_press_fart), DrawableLoader.getDrawable(this, R.drawable.bg_home_fart), "fart", "fart.mp3", R.raw.fart, "", false));
    }

    @Override
    public void onClick(View view) {
        // Only the more button is registered with this listener; it opens the sound drawer from
        // the start edge.
        switch (view.getId()) {
            case R.id.more:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
        }
    }

    public final void restartGifAnimation() {
        // Resetting first makes each restart begin on the first frame; skipped until bytes are
        // loaded because the view has nothing to animate.
        if (gifImageView !=null && gifLoaded) {
            gifImageView.resetAnimation();
            gifImageView.startAnimation();
        }
    }

    public final void stopGifAnimation() {
        if (gifImageView !=null) {
            gifImageView.stopAnimation();
        }
    }

    public final void pauseGifAnimation() {
        if (gifImageView !=null) {
            gifImageView.stopAnimation();
        }
    }

    /**
     * Forwards a state code to the handler unless it is 6, the code that triggered this re-read.
     */
    public final void handleStateChange(int state) {
        if (state != 6) {
            handler.sendEmptyMessage(state);
        }
    }

    @Override
    public void onPlayStateChanged(int state) {
        // Removes any queued message with the same code before posting, so a burst of identical
        // states collapses into one GIF update; the handler also moves the work onto the thread
        // that built this activity.
        handler.removeMessages(state);
        handler.sendEmptyMessage(state);
    }

    @Override
    public void onPlayProgress(int state) {
    }

    /**
     * StateListDrawable matches states in insertion order, so the pressed entry has to come before
     * the empty catch-all set or it would never be chosen.
     */
    public final void applyButtonDrawable(SoundItem soundItem) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        Drawable drawableUp = soundItem.getNormalDrawable();
        Drawable drawableDown = soundItem.getPressedDrawable();

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawableDown);
        stateListDrawable.addState(new int[]{}, drawableUp);

        mainButton.setBackground(stateListDrawable);
    }

    public final void applyBackground(SoundItem soundItem) {
        Drawable bg = soundItem.getBackground();
        rootLayout.setBackground(bg);
    }

    /**
     * A null name is ignored; cancelling the previous task stops its onPostExecute, so a slow
     * decode of an earlier selection cannot replace the new GIF.
     */
    public void loadGif(String fileName) {
        if (fileName == null) {
            return;
        }

        if (gifLoadTask != null) {
            gifLoadTask.cancel(true);
        }

        gifLoadTask = new GifLoadTask();
        gifLoadTask.execute(fileName);

    }

    /**
     * Reads a whole asset into memory off the main thread and hands the bytes to the GIF view in
     * onPostExecute on the main thread; as an inner class it refers to the activity's fields.
     */
    public class GifLoadTask extends AsyncTask<String, Void, byte[]> {

        @Override
        public byte[] doInBackground(String... params) {
            InputStream input = null;

            try {
                input = getResources().getAssets().open(params[0]);
            } catch (IOException e) {
                PreferenceStore.putBoolean("has_grade", true);
                e.printStackTrace();
            }

            byte[] buffer = null;

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Reads in 2048-byte chunks: a 5000-byte asset comes in as 2048, 2048 and 904
                // bytes, then -1 ends the loop.
                byte[] workBuffer = new byte[2048];
                int readLen = 0;

                while ((readLen = input.read(workBuffer, 0, workBuffer.length)) != -1) {
                    output.write(workBuffer, 0, readLen);
                }
                input.close();

                output.flush();
                buffer = output.toByteArray();
            } catch (IOException e) {
                PreferenceStore.putBoolean("has_grade", true);
                e.printStackTrace();
            }

            return buffer;
        }

        @Override
        public void onPostExecute(byte[] result) {
            // gifImageView is null while a sound without a GIF is selected, so a late result is
            // dropped then; gifLoaded is set so later restarts can run.
            if (gifImageView != null) {
                gifImageView.setBytes(result);
                gifLoaded = true;
            }
        }
    }

    /**
     * The banner is created in code and added to the ad_view container; when adb_debug is true no
     * banner request is sent, though the interstitial is still loaded. Exceptions are only
     * printed, so ad problems do not stop the rest of setupViews.
     */
    public final void setupAds() {
        try {
            adContainer = findViewById(R.id.ad_view);
            mAdView = new AdView(MainActivity.this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.release_banner_ad));
            adContainer.addView(mAdView);

            if (!getResources().getBoolean(R.bool.adb_debug)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

            loadInterstitialAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setFullScreenCallback(){
        // playState is the value sampled when the button was pressed or a share action started.
        // After the ad closes or fails to show, a sound that was playing is resumed; otherwise the
        // selected sound is started. Either needs the service, which launcher mode's onStop drops
        // while the ad covers the screen.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (playState == 4) {
                    if (playService != null) {
                        playService.resume();
                    }
                }else if (playService != null) {
                    playSound();
                }
                // A shown interstitial is not reused, so it is dropped and a fresh one requested.
                mInterstitialAd = null;
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (playState == 4) {
                    if (playService != null) {
                        playService.resume();
                    }
                }else if (playService != null) {
                    playSound();
                }
                mInterstitialAd = null;
                // Same cleanup as after dismissal, so an ad that fails to show is replaced too.
                loadInterstitialAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });
    }

    // Every third press shows the interstitial before playing.
    public final void showAdOrPlay(){
        // The counter defaults to 1 and persists across launches: stored values 1 and 2 play
        // directly, 3 shows the ad, 4 and 5 play, and 6 shows it again; it is incremented on every
        // press either way.
        int play_times = PreferenceStore.getInt("show_ads", 1);

        if (play_times % 3 == 0) {
            play_times++;
            PreferenceStore.putInt("show_ads", play_times);
            showAdThenPlay();
        }else {
            play_times++;
            PreferenceStore.putInt("show_ads", play_times);
            playSound();
        }
    }

    /**
     * Called only from the click path that has already checked playService. A playing sound is
     * interrupted and reset before the ad; with no loaded ad, or in debug builds, it goes straight
     * to playSound.
     */
    public final void showAdThenPlay(){
        try {
            if (playState == 4) {
                playService.interrupt();
                playService.reset();
            }

            if (mInterstitialAd != null && !getResources().getBoolean(R.bool.adb_debug)) {
                mInterstitialAd.show(MainActivity.this);
            }else {
                playSound();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs after returning from a share chooser. When an ad is ready outside debug builds it is
     * shown and resuming is left to the full-screen callback; otherwise a sound paused by the
     * share, with playState 4, is resumed here.
     */
    public final void showAdAfterResult(){
        try {
            if (playService == null){

                if (mInterstitialAd != null && !getResources().getBoolean(R.bool.adb_debug)) {
                    mInterstitialAd.show(MainActivity.this);
                }
            }else {

                if (mInterstitialAd != null && !getResources().getBoolean(R.bool.adb_debug)) {
                    mInterstitialAd.show(MainActivity.this);
                } else {

                    if (playState == 4) {

                        if (playService != null) {
                            playService.resume();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result on this screen, whatever its request code, goes through the ad
        // logic.
        showAdAfterResult();
    }

    public final void initTracking() {
        Analytics.init(getApplicationContext());
    }

    /**
     * Resolves the raw resource by soundName at play time rather than using soundResId, and
     * getIdentifier returns 0 when no resource has that name; analytics are initialised again
     * before each play, and a connected service is required.
     */
    public final void playSound(){
        initTracking();
        playService.play(getResources().getIdentifier(soundName, "raw", getPackageName()));
    }

    @Override
    public void onSoundSelected(SoundItem soundItem) {
        // The current animation and sound are stopped before switching, so the old sound does not
        // keep playing under the new artwork.
        if (gifImageView != null) {
            gifImageView.stopAnimation();
        }

        if (playService != null){
            playService.stop();
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        applyButtonDrawable(soundItem);
        applyBackground(soundItem);

        // These three fields change together: playback resolves soundName, while saving and
        // sharing use soundResId and soundFileName.
        soundResId = soundItem.getSoundResId();
        soundName = soundItem.getSoundName();
        soundFileName = soundItem.getFileName();

        // For a sound without a GIF the view is hidden and the field nulled, which turns the
        // handler's GIF calls and any pending onPostExecute into no-ops; choosing a GIF sound
        // later looks the view up again and shows it.
        if (soundItem.hasGif()) {
            if (gifImageView == null) {
                gifImageView = findViewById(R.id.gifImageView);
                gifImageView.setVisibility(View.VISIBLE);
            }

            loadGif(soundItem.getGifName());
        } else {
            if (gifImageView != null) {
                gifImageView.setVisibility(View.INVISIBLE);
                gifImageView = null;
            }
        }
    }
}
