/*
 * Tests the app the way a person uses it, through Phone: clicks on the activity's static views,
 * network changes, leaving and coming back. They then check titles, drawables, toasts, player data
 * sources, dialogs, notifications, opened pages and files in the lessons folder. setUp serves
 * three small recordings from a fresh temporary folder through Phone's lesson server and builds a
 * new Phone for each test, so the app's static state is reset and wifi is on. click settles after
 * each press so started services and downloads have run before the asserts, while idle only moves
 * the main looper's clock. The tests after the "rules" comment pin down edge cases that those jobs
 * depend on.
 */
package com.drarodor.belajarbahasajepang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** One short test a job of shared/JOBS.md, through the app's own classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Title of the first list entry, which a play from the start shows.
     */
    static final String LESSON_1 = "Pelajaran 1: Salam dan perkenalan";

    /**
     * A new folder for each test; its root is what Phone's lesson server serves.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    Phone phone;
    RadioPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Serves lesson_01.mp3 to lesson_03.mp3 with sizes 2001 to 2003, so only the first three
        // of the twelve lessons can be downloaded.
        for (int i = 1; i <= 3; i++) {
            serve("lesson_0" + i + ".mp3", 2000 + i);
        }
        phone = new Phone(served.getRoot());
        activity = phone.activity.get();
    }

    void serve(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The size's low byte gives each file distinct content: 2001 mod 256 is 209, stored as the
        // signed byte -47.
        bytes[0] = (byte) size;
        Files.write(new File(served.getRoot(), name).toPath(), bytes);
    }

    void click(View view) {
        view.performClick();
        // Settling after the click lets the services, looper work and downloads it started finish
        // before anything is asserted.
        phone.settle();
    }

    void idle(long millis) {
        // Unlike settle, this runs only due looper tasks and hands on no services or downloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String title() {
        return RadioPlayerActivity.songTitle.getText().toString();
    }

    static int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static DataSource source() {
        // The source last given to the service's static player; it needs a non-null mp, so it is
        // used only after a play.
        return shadowOf(PlayerService.mp).getDataSource();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
    }

    String openedPage() {
        // Takes the next started activity from the queue, so each page can be checked once; it
        // must be a view intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void openTheApp() {
        String appName = activity.getString(R.string.app_name);
        assertEquals(appName, activity.getTitle().toString());
        // Building the activity already started the service and posted the notification, before
        // any click.
        assertNotNull(phone.service);
        assertEquals(appName, title());
        Notification notification = notification();
        assertEquals(appName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification is ongoing, and tapping it opens the player screen again.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(RadioPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void playPauseResume() {
        // The first play starts lesson 1, shows the pause icon and the first thumbnail, and shows
        // a toast about the web lesson.
        click(RadioPlayerActivity.btnPlay);
        assertEquals(LESSON_1, title());
        assertEquals(R.drawable.btn_pause, drawn(RadioPlayerActivity.btnPlay));
        assertEquals(R.drawable.img0, drawn(RadioPlayerActivity.imageThumbnail));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_open_web_lesson)));
        assertTrue(PlayerService.mp.isPlaying());

        // The same button then pauses and resumes, and the icon follows.
        click(RadioPlayerActivity.btnPlay);
        assertFalse(PlayerService.mp.isPlaying());
        assertEquals(R.drawable.btn_play, drawn(RadioPlayerActivity.btnPlay));

        click(RadioPlayerActivity.btnPlay);
        assertTrue(PlayerService.mp.isPlaying());
        assertEquals(R.drawable.btn_pause, drawn(RadioPlayerActivity.btnPlay));
    }

    @Test
    public void streamOrPlayTheDownloadedCopy() throws IOException {
        click(RadioPlayerActivity.btnPlay);
        // With wifi and no copy yet, the player is given the lesson's web address.
        assertEquals(DataSource.toDataSource("http://lessons.example/course/indonesian/audio/id/lesson_01.mp3"), source());

        File downloaded = new File(phone.lessonsFolder, "lesson_02.mp3");
        // Only 200 bytes, but settle registers the ten-minute duration for every file in the
        // lessons folder that has none, and with no network this copy is what gets played.
        Files.write(downloaded.toPath(), new byte[200]);
        phone.network("none");
        click(RadioPlayerActivity.btnNext);
        assertEquals("Pelajaran 2: Ini apa?", title());
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), source());

        // Serves an ogg recording and points lesson 3 at it, so the player gets the ogg address
        // just as it is set.
        serve("lesson_03.ogg", 2003);
        String ogg = "http://lessons.example/course/indonesian/audio/id/lesson_03.ogg";
        RadioPlayerActivity.radioList.get(2).setRadioPath(ogg);
        phone.network("wifi");
        click(RadioPlayerActivity.btnNext);
        assertEquals("Pelajaran 3: Angka dan harga", title());
        assertEquals(DataSource.toDataSource(ogg), source());
    }

    @Test
    public void downloadWhileStreaming() throws IOException {
        click(RadioPlayerActivity.btnPlay);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Settle ran the download on its thread, but what it posts back waits for the looper's
        // next run, so the dialog is still showing.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_downloading_file), shadowOf((ProgressDialog) dialog).getMessage());
        File lesson = new File(phone.lessonsFolder, "lesson_01.mp3");
        // The downloaded copy matches the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(served.getRoot(), "lesson_01.mp3").toPath()),
                Files.readAllBytes(lesson.toPath()));

        ((ProgressDialog) dialog).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // settle runs the cancel's posted work; the dialog closes and the copy is deleted.
        phone.settle();
        assertFalse(dialog.isShowing());
        assertFalse(lesson.exists());

        click(RadioPlayerActivity.btnPrevious);
        // Previous from lesson 1 wraps to lesson 12. That file is not served here, and no new
        // dialog appears and no file is written.
        assertEquals("Pelajaran 12: Di rumah sakit", title());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(new File(phone.lessonsFolder, "lesson_12.mp3").exists());
    }

    @Test
    public void progressFollowsThePlayer() {
        click(RadioPlayerActivity.btnPlay);
        // Plays for 30 seconds of looper time, then pauses.
        idle(30_000);
        click(RadioPlayerActivity.btnPlay);
        // Once paused the position stays put, so after 200 ms more the labels and bar must agree
        // exactly with the player's position.
        idle(200);
        int position = PlayerService.mp.getCurrentPosition();
        assertTrue(position >= 30_000);
        Utilities utils = new Utilities();
        assertEquals(utils.milliSecondsToTimer(position), RadioPlayerActivity.songCurrentDurationLabel.getText().toString());
        // "10:00" is the total of Phone.LESSON_MILLIS, 600000 ms.
        assertEquals("10:00", RadioPlayerActivity.songTotalDurationLabel.getText().toString());
        assertEquals(utils.getProgressPercentage(position, Phone.LESSON_MILLIS), RadioPlayerActivity.songProgressBar.getProgress());
    }

    @Test
    public void seekMovesPlayback() {
        click(RadioPlayerActivity.btnPlay);
        phone.seek(50);
        phone.settle();
        // 50 percent of 600000 ms is 300000 ms, allowed to be off by up to 1000 ms.
        assertEquals(Phone.LESSON_MILLIS / 2, PlayerService.mp.getCurrentPosition(), 1000);
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        // Next and then previous before any play goes back to index -1, with the app name as the
        // title.
        click(RadioPlayerActivity.btnNext);
        click(RadioPlayerActivity.btnPrevious);
        assertEquals(activity.getString(R.string.app_name), title());
        assertEquals(-1, PlayerService.currentSongIndex);

        click(RadioPlayerActivity.btnPlay);
        // From lesson 1, previous wraps to the last of the twelve lessons, and next wraps back to
        // lesson 1.
        click(RadioPlayerActivity.btnPrevious);
        assertEquals("Pelajaran 12: Di rumah sakit", title());
        assertEquals(DataSource.toDataSource("http://lessons.example/course/indonesian/audio/id/lesson_12.mp3"), source());
        click(RadioPlayerActivity.btnNext);
        assertEquals(LESSON_1, title());
    }

    @Test
    public void lessonList() {
        click(RadioPlayerActivity.listSongBtn);
        // Before any play, the list button only shows a warning toast and the list stays hidden.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.warning_press_play)));
        View listScreen = activity.findViewById(R.id.list_song_layout);
        assertEquals(View.INVISIBLE, listScreen.getVisibility());

        click(RadioPlayerActivity.btnPlay);
        click(RadioPlayerActivity.listSongBtn);
        assertEquals(View.VISIBLE, listScreen.getVisibility());
        ListView list = activity.findViewById(R.id.listsong_listview);
        assertEquals(12, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 1 carries the downloaded suffix because the first play downloaded lesson 1 during
        // click's settle.
        assertEquals(LESSON_1 + activity.getString(R.string.msg_already_downloaded),
                ((TextView) row.findViewById(R.id.radioTitle)).getText().toString());
        assertEquals("Mengucapkan salam dan memperkenalkan diri", ((TextView) row.findViewById(R.id.radioDescription)).getText().toString());
        assertEquals(R.drawable.img0, drawn(row.findViewById(R.id.radioThumbnail)));
        assertEquals(R.drawable.arrow, drawn(row.findViewById(R.id.arrowImage)));
        row = list.getAdapter().getView(2, null, list);
        assertEquals("Pelajaran 3: Angka dan harga", ((TextView) row.findViewById(R.id.radioTitle)).getText().toString());

        // Clicking row 3 plays that lesson and hides the list.
        list.performItemClick(row, 2, 2);
        phone.settle();
        assertEquals("Pelajaran 3: Angka dan harga", title());
        assertEquals(View.INVISIBLE, listScreen.getVisibility());

        click(RadioPlayerActivity.listSongBtn);
        // Opens the list again, and the back button returns to the player screen.
        click(activity.findViewById(R.id.back_btn));
        assertEquals(View.INVISIBLE, listScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerScreen).getVisibility());
    }

    @Test
    public void scriptOpensTheCoursePage() {
        // The script button opens the course page.
        click(RadioPlayerActivity.scriptBtn);
        assertEquals("http://lessons.example/course/indonesian/", openedPage());
    }

    @Test
    public void thumbnailOpensTheLessonPage() {
        // Before any play, the thumbnail only warns and opens no page; after a play it opens
        // lesson 1's page.
        click(RadioPlayerActivity.imageThumbnail);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.warning_press_play)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(RadioPlayerActivity.btnPlay);
        click(RadioPlayerActivity.imageThumbnail);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_open_radio_website)));
        assertEquals("http://lessons.example/course/indonesian/lesson/1/", openedPage());
    }

    @Test
    public void menuAbout() {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The About menu item opens a view intent for a store page.
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", openedPage());
    }

    /** Exit ends the process with System.exit, so it runs the start in a child process. */
    @Test
    public void menuExitEndsTheApp() throws Exception {
        // Runs PlayerLauncher.main in a new JVM with the same class path and the served folder as
        // its argument.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                PlayerLauncher.class.getName(), served.getRoot().getPath())
                .redirectErrorStream(true).start();
        // After "play", input ends and run would close normally and exit with 0 too, so only the
        // missing "> play" shows that exit ended the process first.
        child.getOutputStream().write("exit\nplay\n".getBytes());
        child.getOutputStream().close();
        // The output is read to its end before waiting, so the child cannot block on a full pipe;
        // it also becomes the message of each assert.
        String output = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(5, TimeUnit.MINUTES));
        assertEquals(output, 0, child.exitValue());
        assertTrue(output, output.contains("> exit"));
        assertFalse(output, output.contains("> play"));
    }

    @Test
    public void lessonEndPlaysItAgain() {
        click(RadioPlayerActivity.btnPlay);
        // Runs one second past the ten-minute end; the same lesson is playing again, near its
        // start.
        idle(Phone.LESSON_MILLIS + 1000);
        assertEquals(LESSON_1, title());
        assertTrue(PlayerService.mp.isPlaying());
        assertTrue(PlayerService.mp.getCurrentPosition() < Phone.LESSON_MILLIS / 2);
    }

    @Test
    public void audioFocus() {
        click(RadioPlayerActivity.btnPlay);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss pauses and a gain resumes. Ducking lowers the volume to 0.1, and the
        // next gain puts it back to 1.0.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerService.mp.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerService.mp.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(PlayerService.mp).getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(PlayerService.mp).getLeftVolume(), 0.001f);

        // A full loss releases the player, so mp is null.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(PlayerService.mp);
        idle(2000);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // settle runs the looper and hands on any service start before the player is checked.
        phone.settle();
        assertTrue(PlayerService.mp.isPlaying());
        assertEquals(LESSON_1, title());

        // After another full loss, the play button still starts playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        click(RadioPlayerActivity.btnPlay);
        assertTrue(PlayerService.mp.isPlaying());
    }

    @Test
    public void leavingAndComingBack() {
        // The service's wifi lock is read before leaving, because leaving destroys the service and
        // Phone then sets its controller to null.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(phone.service.get(), "wifiLock");
        // Leaving while nothing plays stops the service, lets go of the lock and removes the
        // notification; coming back starts the service again.
        phone.leave();
        assertNull(phone.service);
        assertFalse(wifiLock.isHeld());
        assertNull(notification());
        phone.comeBack();
        assertNotNull(phone.service);
        assertEquals(activity.getString(R.string.app_name), RadioPlayerActivity.songTitle.getText().toString());

        click(RadioPlayerActivity.btnPlay);
        // Leaving while a lesson plays keeps the service and playback; closing the screen stops
        // the service.
        phone.leave();
        assertNotNull(phone.service);
        assertTrue(PlayerService.mp.isPlaying());

        phone.close();
        assertNull(phone.service);
    }

    @Test
    public void noNetworkAndNotDownloaded() {
        // With no network and no downloaded copy, play shows a toast and the title stays the app
        // name.
        phone.network("none");
        click(RadioPlayerActivity.btnPlay);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_not_connected_not_downloaded)));
        assertEquals(activity.getString(R.string.app_name), title());
    }

    // The rules the jobs rest on.

    @Test
    public void startWarnsWithoutWifi() {
        // Leaving and coming back makes the activity start again under the new network: mobile
        // gives one warning and none gives another.
        phone.leave();
        phone.network("mobile");
        phone.comeBack();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_mobile_connected)));
        phone.leave();
        phone.network("none");
        phone.comeBack();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_not_connected)));
    }

    @Test
    public void listDeletesAPartialDownloadAndDisablesRowsOffAir() throws IOException {
        click(RadioPlayerActivity.btnPlay);
        File partial = new File(phone.lessonsFolder, "lesson_02.mp3");
        Files.write(partial.toPath(), new byte[200]);
        // The one-second duration is registered before settle, and settle adds a duration only
        // where none exists, so this copy stays shorter than a lesson.
        ShadowMediaMetadataRetriever.addMetadata(partial.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Lesson 3 gets a broadcast window whose start and end are the same.
        RadioPlayerActivity.radioList.get(2).setBroadcastTimes(new String[] {"12.00~12.00"});

        click(RadioPlayerActivity.listSongBtn);
        ListView list = activity.findViewById(R.id.listsong_listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Pelajaran 2: Ini apa?", ((TextView) row.findViewById(R.id.radioTitle)).getText().toString());
        // Opening the list deleted the short copy; row 2 stays enabled and row 3, with that
        // window, is disabled.
        assertFalse(partial.exists());
        assertTrue(list.getAdapter().isEnabled(1));
        assertFalse(list.getAdapter().isEnabled(2));
    }

    @Test
    public void aDownloadCutShortLeavesNoFile() throws Exception {
        // Port 0 takes any free port. Each connection is answered 200 with a Content-Length of
        // 5000 but only 1000 bytes, and closing with a linger of 0 resets the connection.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            OutputStream out = socket.getOutputStream();
                            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 5000\r\n\r\n".getBytes());
                            out.write(new byte[1000]);
                            out.flush();
                            Thread.sleep(200);
                            socket.setSoLinger(true, 0);
                        }
                    }
                } catch (Exception e) {
                    // the test is over
                }
            });
            // A daemon thread does not keep the JVM alive. Closing the server socket at the end of
            // the try makes accept throw, which ends the loop.
            answering.setDaemon(true);
            answering.start();
            // Phone's proxy host stays in place, and only the port now leads to this server.
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            // The click is inside the try, so the server is still open while settle runs the
            // download.
            click(RadioPlayerActivity.btnPlay);
        }
        // Playback goes on, and the cut-short download leaves no file behind.
        assertTrue(PlayerService.mp.isPlaying());
        assertFalse(new File(phone.lessonsFolder, "lesson_01.mp3").exists());
    }

    @Test
    public void noLessonOnAir() {
        for (RadioItem item : RadioPlayerActivity.radioList) {
            // Every lesson gets the same zero-length window, so play finds no lesson and shows the
            // same toast as with no network.
            item.setBroadcastTimes(new String[] {"12.00~12.00"});
        }
        click(RadioPlayerActivity.btnPlay);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_not_connected_not_downloaded)));
        assertEquals(activity.getString(R.string.app_name), title());
    }

    @Test
    public void sameIndexOnlyRefreshesTheScreen() {
        click(RadioPlayerActivity.btnPlay);
        int toasts = ShadowToast.shownToastCount();
        DataSource playing = source();
        // The icon is set back to play by hand, so only a screen refresh can show pause again.
        RadioPlayerActivity.btnPlay.setImageResource(R.drawable.btn_play);
        activity.startService(new Intent(activity, PlayerService.class).putExtra(RadioPlayerActivity.SONG_INDEX, 0));
        phone.settle();
        assertEquals(R.drawable.btn_pause, drawn(RadioPlayerActivity.btnPlay));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Comparing by identity shows the player was not given a new source; no new toast appeared
        // either.
        assertTrue(playing == source());
    }

    @Test
    public void aFailedPlayKeepsTheIndexAndBlamesTheServer() {
        click(RadioPlayerActivity.btnPlay);
        phone.network("none");
        // After lesson 1 was played and downloaded, the network goes off, and row 6 is clicked
        // with a null view; that lesson has no copy.
        click(RadioPlayerActivity.listSongBtn);
        ListView list = activity.findViewById(R.id.listsong_listview);
        list.performItemClick(null, 5, 5);
        phone.settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.warning_server_invisible)));
        // The failed play shows the server toast and keeps index 0 and lesson 1's title.
        assertEquals(0, PlayerService.currentSongIndex);
        assertEquals(LESSON_1, title());
    }
}
