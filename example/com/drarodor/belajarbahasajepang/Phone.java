package com.drarodor.belajarbahasajepang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part around the app under Robolectric, for the launcher and the tests: it runs the
 * services that the app starts and stops (Robolectric only records them), plays the media decoder
 * (every source a ten-minute recording), points the JVM's proxy at the lesson server stand-in and
 * waits for the download's background thread. It does nothing of the app's own work.
 */
public class Phone {
    /**
     * 10 × 60 × 1000 = 600000 ms. Every media source and every file in the lessons folder reports
     * this length, which the player's total label shows as "10:00".
     */
    public static final int LESSON_MILLIS = 10 * 60 * 1000;

    public final Application application = RuntimeEnvironment.getApplication();
    public final File lessonsFolder;
    public final ActivityController<RadioPlayerActivity> activity;
    public ServiceController<PlayerService> service;
    /**
     * Work the app hands to AsyncTask's executor is queued here instead of running at once. Only
     * settle runs it.
     */
    private final List<Runnable> pendingDownloads = new ArrayList<>();
    /**
     * Rises by one for each start command, so every command gets its own start id, starting at 1.
     */
    private int startId;

    public Phone(File servedFolder) throws IOException {
        // A new process: the app's own static state starts afresh, as when the phone starts it.
        PlayerService.currentSongIndex = -2;
        PlayerService.mp = null;
        PlayerService.radioList = new ArrayList<>();
        RadioPlayerActivity.radioList = new ArrayList<>();
        RadioPlayerActivity.isPaused = false;
        RadioPlayerActivity.isCreated = false;
        // The second argument is a preparation delay of 0, so prepare completes without the clock
        // having to advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LESSON_MILLIS, 0));
        // This is set before the activity is built, so a download started while the screen is
        // first created is caught too.
        ShadowPausedAsyncTask.overrideExecutor(pendingDownloads::add);
        LessonServer lessonServer = new LessonServer(servedFolder);
        // Plain HTTP requests go through this proxy to the local LessonServer, so lesson URLs on
        // any host are answered from servedFolder.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lessonServer.getPort()));
        lessonsFolder = new File(Environment.getExternalStorageDirectory(),
                application.getString(R.string.external_lessons_dir));
        // Set before setup, so the app's first connectivity check sees wifi.
        network("wifi");
        activity = Robolectric.buildActivity(RadioPlayerActivity.class).setup();
        // Services started while the activity is created are running before the constructor
        // returns.
        settle();
    }

    /**
     * Lets the main looper run, hands the started and stopped services on, then runs the
     * downloads that were started on a background thread and waits for it. What the downloads
     * post back is left to the main looper's next run, so an open download dialog stays on screen
     * until the next command, as it would while a real download goes on.
     */
    public void settle() {
        // A started service may post more main-thread work, and that work may start or stop
        // services. So both steps repeat until the looper stays idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            handServices();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        if (!pendingDownloads.isEmpty()) {
            // Copying and clearing first means downloads queued while these run go into
            // pendingDownloads for the next settle. They do not change the list being run.
            List<Runnable> downloads = new ArrayList<>(pendingDownloads);
            pendingDownloads.clear();
            // All queued downloads run one after another on this one thread, in the order they
            // were queued.
            Thread background = new Thread(() -> downloads.forEach(Runnable::run), "download");
            background.start();
            try {
                background.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; settle then goes on without waiting
                // further.
                Thread.currentThread().interrupt();
            }
        }
        // This runs after the downloads, so files they just wrote get a duration as well.
        reportLessonDurations();
    }

    private void handServices() {
        ShadowApplication app = shadowOf(application);
        // Stops are handled before starts, so a stop and a start in the same round end with a
        // fresh service. A stop while no service runs is dropped.
        while (app.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Only the first start creates the service. Later starts reuse the running instance
            // and only deliver another start command.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The decoder reads each file in the lessons folder as a whole ten-minute lesson. */
    private void reportLessonDurations() {
        File[] files = lessonsFolder.listFiles();
        // File.listFiles gives null when the folder does not exist yet.
        if (files == null) {
            return;
        }
        for (File file : files) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            // A duration already set, such as a test's shorter one, is kept.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
                ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(LESSON_MILLIS));
            }
        }
    }

    /** wifi, mobile or none. */
    public void network(String kind) {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the named kind is connected; "none" or any other word leaves both disconnected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, kind.equals("wifi")));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile")));
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The person drags the seek bar to this percent: it starts and stops tracking through its listener. */
    public void seek(int percent) {
        SeekBar bar = RadioPlayerActivity.songProgressBar;
        // setProgress alone does not reach the app as a drag. The listener is called with start
        // and then stop, in the order a touch gives.
        bar.setProgress(percent);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The person leaves the app. */
    public void leave() {
        // The lifecycle steps run in order; settle then hands on any service started or stopped
        // along the way.
        activity.pause().stop();
        settle();
    }

    /** The person comes back to the app. */
    public void comeBack() {
        // A stopped activity comes back through restart before start, as on a device.
        activity.restart().start().resume();
        settle();
    }

    /** The player screen is closed. */
    public void close() {
        activity.pause().stop().destroy();
        settle();
    }
}
