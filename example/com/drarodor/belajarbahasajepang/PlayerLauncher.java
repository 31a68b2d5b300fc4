/*
 * Lets a person use the app from a terminal: each line of standard input is one command, and the
 * screen is printed after it. main puts the lessons folder in a system property and runs the
 * single test method run through JUnitCore. run builds a Phone and then loops. command turns the
 * first word into a click, menu item, focus change or Phone call, and returns false for anything
 * it cannot handle, so the usage line is printed instead. A handled command is followed by settle
 * and then print, which reads the activity's static views and Robolectric's shadows.
 */
package com.drarodor.belajarbahasajepang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, and lets a person use it from a terminal: one
 * command a line on standard input, the screen printed after each. Run by the README's start
 * command with the folder of lesson recordings as its argument. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    /**
     * Printed once at start and again after each rejected command; it should name the same words
     * as the switch in command.
     */
    private static final String USAGE = "commands: play, next, previous, list, row N, back, script, thumbnail, seek P,"
            + " wait S, cancel, about, exit, focus loss|pause|duck|gain, network wifi|mobile|none, leave, return";

    private Phone phone;
    /**
     * Robolectric's list of shown toasts only grows during the run, so this index lets print show
     * each toast once, the first time it appears.
     */
    private int toastsSeen;

    public static void main(String[] args) {
        // The runner creates the test instance itself and passes no arguments, so the folder goes
        // through a JVM-wide system property; with no argument it is "lessons".
        System.setProperty("lessons.folder", args.length > 0 ? args[0] : "lessons");
        Result result = JUnitCore.runClasses(PlayerLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Failure traces go to standard error, and the exit code is 1 if the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        phone = new Phone(new File(System.getProperty("lessons.folder")));
        System.out.println(USAGE);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            // A blank or all-space line trims to "", which splits into one empty word; it is
            // skipped with no echo and no print.
            if (words[0].isEmpty()) {
                continue;
            }
            // The echo lets the transcript show which screen follows which command;
            // menuExitEndsTheApp looks for "> exit" in it.
            System.out.println("> " + line.trim());
            if (!command(words)) {
                System.out.println(USAGE);
                continue;
            }
            // settle runs posted work, hands on service starts and stops, and finishes downloads,
            // so print sees the settled screen.
            phone.settle();
            print();
        }
        // readLine returns null at end of input; closing the player screen then destroys the
        // activity, and settle hands on any service stop.
        phone.close();
    }

    private boolean command(String[] words) {
        RadioPlayerActivity activity = phone.activity.get();
        // A missing argument becomes "", which focus and network reject.
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "play":
                // performClick returns true only when the view has a click listener, so a button
                // without one counts as rejected.
                return RadioPlayerActivity.btnPlay.performClick();
            case "next":
                return RadioPlayerActivity.btnNext.performClick();
            case "previous":
                return RadioPlayerActivity.btnPrevious.performClick();
            case "list":
                return RadioPlayerActivity.listSongBtn.performClick();
            case "back":
                // The back button is looked up on the activity, because RadioPlayerActivity has no
                // static field for it as it does for the other buttons.
                return activity.findViewById(R.id.back_btn).performClick();
            case "script":
                return RadioPlayerActivity.scriptBtn.performClick();
            case "thumbnail":
                return RadioPlayerActivity.imageThumbnail.performClick();
            case "row":
                ListView list = activity.findViewById(R.id.listsong_listview);
                // Rows are numbered from 1 for the person and from 0 in the adapter, so "row 3"
                // clicks position 2.
                int row = Integer.parseInt(argument) - 1;
                // Before the list has an adapter, or for a row out of range, this returns false. A
                // fresh row view from the adapter stands in for the clicked view, and the position
                // is also used as the id.
                return list.getAdapter() != null && row >= 0 && row < list.getCount()
                        && list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            case "seek":
                phone.seek(Integer.parseInt(argument));
                return true;
            case "wait":
                // Moves the main looper's clock forward by S seconds and runs the tasks that fall
                // due, for example "wait 30".
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
                return true;
            case "cancel":
                // Acts only while the newest dialog is a showing ProgressDialog, such as the
                // download dialog, and presses its negative button.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof ProgressDialog && dialog.isShowing()
                        && ((ProgressDialog) dialog).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
            case "about":
                return shadowOf(activity).clickMenuItem(R.id.menu_about);
            case "exit":
                return shadowOf(activity).clickMenuItem(R.id.menu_exit);
            case "focus":
                AudioManager audio = (AudioManager) phone.application.getSystemService(Context.AUDIO_SERVICE);
                // Each word maps to an AudioManager focus change; 0 marks an unknown word, which
                // is rejected.
                int change = argument.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS
                        : argument.equals("pause") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        : argument.equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        : argument.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN : 0;
                if (change == 0) {
                    return false;
                }
                // The change goes straight to the listener of the app's last focus request, as the
                // system would deliver it.
                shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
                return true;
            case "network":
                // Phone.network treats every value other than wifi or mobile as none, so anything
                // else is rejected here first.
                if (!argument.matches("wifi|mobile|none")) {
                    return false;
                }
                phone.network(argument);
                return true;
            case "leave":
                phone.leave();
                return true;
            case "return":
                phone.comeBack();
                return true;
            default:
                return false;
        }
    }

    private void print() {
        RadioPlayerActivity activity = phone.activity.get();
        System.out.println("  title:     " + RadioPlayerActivity.songTitle.getText());
        System.out.println("  time:      " + RadioPlayerActivity.songCurrentDurationLabel.getText()
                + " / " + RadioPlayerActivity.songTotalDurationLabel.getText()
                + "   progress " + RadioPlayerActivity.songProgressBar.getProgress() + "%");
        // The label comes from the resource the play button's drawable was created from; any other
        // resource prints "?".
        int icon = shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId();
        System.out.println("  button:    " + (icon == R.drawable.btn_pause ? "Pause" : icon == R.drawable.btn_play ? "Play" : "?")
                + "   playing " + (PlayerService.mp != null && isPlaying()));
        List<Toast> toasts = shadowOf(phone.application).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast's text is read from the shadow's "text" field by reflection.
            System.out.println("  toast:     " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            System.out.println("  dialog:    " + shadowOf((ProgressDialog) dialog).getMessage()
                    + " " + ((ProgressDialog) dialog).getProgress() + "%");
        }
        Intent page;
        // Draining the queue of started activities prints each opened page once.
        while ((page = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  opened:    " + page.getAction() + " " + page.getData());
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the service's notification by its id; "none" after it is removed, as when the
        // person leaves while nothing plays.
        Notification notification = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
        System.out.println("  notification: " + (notification == null ? "none"
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        View listScreen = activity.findViewById(R.id.list_song_layout);
        ListView list = activity.findViewById(R.id.listsong_listview);
        Adapter adapter = list.getAdapter();
        // Rows are printed only while the list screen is visible and filled, numbered from 1 to
        // match "row N".
        if (listScreen.getVisibility() == View.VISIBLE && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.radioTitle)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.radioDescription)).getText());
            }
        }
        System.out.println("  lessons folder: " + String.join(", ", listOrEmpty(phone.lessonsFolder)));
        System.out.flush();
    }

    /**
     * A player in a state where isPlaying is not allowed throws IllegalStateException; that counts
     * as not playing.
     */
    private static boolean isPlaying() {
        try {
            return PlayerService.mp.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static String[] listOrEmpty(File folder) {
        String[] names = folder.list();
        // File.list returns null while the folder does not exist yet, before the first download.
        return names == null ? new String[0] : names;
    }
}
