package com.drarodor.belajarbahasajepang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays lesson audio in the background while driving the views that RadioPlayerActivity exposes
 * through static fields. currentSongIndex is -2 before the first start, -1 after the first start
 * command, and a list index once a lesson has played.
 */
public class PlayerService extends Service implements View.OnClickListener,
	SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	AudioManager.OnAudioFocusChangeListener {

	// SD Card Path
	private static String directoryPath;
	private ProgressDialog mProgressDialog;

	private static final String NO_CONNECTED = "NO_CONNECTED";
	private static final String MOBILE_CONNECTED = "MOBILE_CONNECTED";

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	// Handler to update UI timer, progress bar etc,.
	private Handler progressBarHandler = new Handler();
	// Songs list
	public static List<RadioItem> radioList = new ArrayList<RadioItem>();

	// Receive Status
	static final String SONG_INDEX = "songIndex";
	private static String songTitle;

	public static MediaPlayer mp = null;

	// Player Status
	public static int currentSongIndex = -2;
	private boolean isShuffle = false;
	private boolean isRepeat = true;

	// Utilities
	private WeakReference<Context> context;
	private Utilities utils;

	private static String songPath;
	private static String localSongPath;

	private WifiManager.WifiLock wifiLock = null;

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	private static DownloadFilesTask downloadTask = null;

	private boolean isSongPathAvailable = true;
	
	@Override
	public void onCreate() {

		super.onCreate();

		// Create Media Player
		try {
			// The player is static, so a new service instance reuses one that is still alive.
			if (mp == null)
				mp = new MediaPlayer();
			mp.reset();
			mp.setOnCompletionListener(this);
			mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mp.prepare();
			mp.setOnErrorListener(this);
		} catch (Exception e) {
		}

		// Create WiFi Lock
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Held for the whole life of the service so that streaming over WiFi keeps going while the
		// screen is off.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		wifiLock.acquire();

		// Create Audio Focus
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		}

		// Create Utilities
		utils = new Utilities();

		// radioList
		radioList = RadioPlayerActivity.radioList;

		// Player Activity
		songCurrentDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songCurrentDurationLabel);
		context = new WeakReference<Context>(RadioPlayerActivity.context);
		
		// Downloaded lessons go under external storage, so playSong can find them again by file
		// name.
		directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Utilities.getExternalLessonsDir(context.get());

		// Create Folder
		File f = new File(directoryPath);
		f.mkdirs();
	}

	private void initMediaPlayer() {
		if (mp == null)
			mp = new MediaPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// UI Settings
		initUI();
		// Settings Current Song index
		int songIndex = intent.getIntExtra(SONG_INDEX, 0);
		// The same index asks only to refresh the UI; a different index changes what is playing.
		if (songIndex != PlayerService.currentSongIndex) {
			// On the first start nothing is played. Only the notification and the app title are
			// shown, and the index moves from -2 to -1.
			if (PlayerService.currentSongIndex == -2) {
				// First Initialize, Show Notification
				initNotification(songIndex);
				songTitleLabel.get().setText(R.string.app_name);
				PlayerService.currentSongIndex++;
			} else {
				boolean playResult = playSong(songIndex);
				if (playResult) {
					initNotification(songIndex);
					PlayerService.currentSongIndex = songIndex;
					songTitleLabel.get().setText(radioList.get(
							PlayerService.currentSongIndex).getRadioTitle());
				} else {
					// The index is left unchanged when playback fails, so the next request with
					// this index is tried again.
					Toast.makeText(context.get(),
							R.string.warning_server_invisible, Toast.LENGTH_LONG).show();
				}
			}
		} else if (PlayerService.currentSongIndex != -1) {
			try {
				// A null player or a null view lands in the catch, which shows the play icon as a
				// fallback.
				if (mp.isPlaying()) {
					btnPlay.get().setImageResource(R.drawable.btn_pause);

					String drawableName = "drawable/" + radioList.get(songIndex).getRadioThumbnail();
					int imageResource = context.get().getResources().getIdentifier(drawableName, null, context.get().getPackageName());
					Drawable image = context.get().getResources().getDrawable(imageResource);
					imageThumbnail.get().setImageDrawable(image);
				} else
					btnPlay.get().setImageResource(R.drawable.btn_play);
			} catch (NullPointerException e) {
				btnPlay.get().setImageResource(R.drawable.btn_play);
			}
		}
		// With START_STICKY_COMPATIBILITY, the system may recreate the service after killing it.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started and never bound.
		return null;
	}

	// Key button
	private WeakReference<ImageView> btnPlay;
	private WeakReference<ImageView> btnNext;
	private WeakReference<ImageView> btnPrevious;

	private WeakReference<SeekBar> songProgressBar;
	private WeakReference<TextView> songTotalDurationLabel;
	private WeakReference<TextView> songCurrentDurationLabel;
	private WeakReference<TextView> songTitleLabel;
	private WeakReference<ImageView> imageThumbnail;

	/**
	 * Views are held weakly so the service does not keep a destroyed activity alive. Each get()
	 * assumes the activity has already filled its static fields.
	 */
	private void initUI() {
		// Get all UI views
		// - title
		songTitleLabel = new WeakReference<TextView>(RadioPlayerActivity.songTitle);

		songCurrentDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songCurrentDurationLabel);

		songTotalDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songTotalDurationLabel);

			// Buttons
		btnPlay = new WeakReference<ImageView>(RadioPlayerActivity.btnPlay);
		btnPlay.get().setOnClickListener(this);

		// Next Song
		btnNext = new WeakReference<ImageView>(RadioPlayerActivity.btnNext);
		btnNext.get().setOnClickListener(this);

		// Previous Song
		btnPrevious = new WeakReference<ImageView>(RadioPlayerActivity.btnPrevious);
		btnPrevious.get().setOnClickListener(this);

		// Image Thumbnail
		imageThumbnail = new WeakReference<ImageView>(RadioPlayerActivity.imageThumbnail);

		// Progress Bar
		songProgressBar = new WeakReference<SeekBar>(RadioPlayerActivity.songProgressBar);
		songProgressBar.get().setOnSeekBarChangeListener(this);
		
		String connectionState = Utilities.isNetAvailable(context.get());
		
		if (connectionState.compareTo(NO_CONNECTED) == 0) {
			Toast.makeText(context.get(), R.string.alert_not_connected, Toast.LENGTH_SHORT).show();
		}
		else if (connectionState.compareTo(MOBILE_CONNECTED) == 0) {
			Toast.makeText(context.get(), R.string.alert_mobile_connected, Toast.LENGTH_LONG).show();
		}
	}

	/** Click Event Handler for Button */
	public void onClick(View v) {
		// Check for button Click
		switch (v.getId()) {
		case R.id.btnPlay:
			// play or pause for current song
			if (radioList == null || radioList.size() == 0) {
				SongsProvider songsProvider = new SongsProvider();
				RadioPlayerActivity.radioList = songsProvider.getPlayList(context.get());
				radioList = RadioPlayerActivity.radioList;
			}

			// At -1 nothing has played yet, so this falls through to the search for a first lesson
			// instead of toggling pause.
			if (currentSongIndex == -1) {
				if (mp != null)
					mp.release();
				mp = new MediaPlayer();
			} else {
				if (mp != null) {
					// check for already playing
					if (mp.isPlaying()) {
						mp.pause();
						// Changing button image to play button
						btnPlay.get().setImageResource(R.drawable.btn_play);
						return;
					}
					// Continue to play
					else {
						mp.start();
						// Changing button image to pause button
						btnPlay.get().setImageResource(R.drawable.btn_pause);
						return;
					}
				} else {
					mp = new MediaPlayer();
					currentSongIndex = 0;
				}
			}

			// The two loops below are shared in shape with Next and Previous. The first skips
			// entries whose isLiveTime is false, for one pass at most. The second then tries each
			// consecutive live entry until one plays.
			int startIndex = currentSongIndex;
			int skipped = 0;

			while (skipped++ < radioList.size() && !radioList.get((startIndex + 1) % radioList
					.size()).isLiveTime()) {// Lesson only
				startIndex = (startIndex + 1)
						% radioList.size();
			}

			boolean isAnySongAvailable = false;
			int count = -1;
			while (radioList.get(
					(startIndex + 1) % radioList.size())
					.isLiveTime()) {// Lesson only
				startIndex = (startIndex + 1)
						% radioList.size();

				count++;

				boolean playResult = playSong(startIndex);
				if (playResult) {
					currentSongIndex = startIndex;
					isAnySongAvailable = true;
					break;
				}
				// count limits the attempts to about one pass over the list, so the loop stops
				// when every entry fails to play.
				if (count >= radioList.size()) {
					break;
				}
			}
			
			if (isAnySongAvailable) {
				return;
			}
			// Reached only when no live entry could be played: none was downloaded and the network
			// is missing.
			Toast.makeText(context.get(),
					R.string.alert_not_connected_not_downloaded,
					Toast.LENGTH_SHORT).show();
			return;

		case R.id.btnNext:
			// check if next song is there or not
			// skip to next song in daily session
			if (currentSongIndex == -1 || currentSongIndex == -2) // -2 for first
																// start
				return;

			startIndex = currentSongIndex;
			skipped = 0;
			while (skipped++ < radioList.size() && !radioList
					.get((startIndex + 1) % radioList.size())
					.isLiveTime()) {// Lesson only
				startIndex = (startIndex + 1) % radioList.size();
			}

			isAnySongAvailable = false;
			count = -1;
			while (radioList.get((startIndex + 1) % radioList.size())
					.isLiveTime()) {// Lesson only
				startIndex = (startIndex + 1) % radioList.size();

				count++;

				boolean playResult = playSong(startIndex);
				if (playResult) {
					currentSongIndex = startIndex;
					isAnySongAvailable = true;
					break;
				}
				if (count >= radioList.size()) {
					break;
				}
			}
			if (isAnySongAvailable) {
				return;
			}
			Toast.makeText(context.get(),
					R.string.alert_not_connected_not_downloaded,
					Toast.LENGTH_SHORT).show();
			return;

		case R.id.btnPrevious:

			if (currentSongIndex == -1 || currentSongIndex == -2) // -2 for first
																// start
				return;

			startIndex = currentSongIndex;
			skipped = 0;

			// Adding size before subtracting 1 keeps the modulo non-negative. With size 5, index 0
			// steps back to (0 + 5 - 1) % 5 = 4.
			while (skipped++ < radioList.size() && !radioList
					.get((startIndex + radioList.size() - 1)
							% radioList.size()).isLiveTime()) {// Lesson
																	// only
				startIndex = (startIndex + radioList.size() - 1)
						% radioList.size();
			}

			isAnySongAvailable = false;
			count = -1;
			while (radioList
					.get((startIndex + radioList.size() - 1)
							% radioList.size()).isLiveTime()) {// Lesson
																	// only
				startIndex = (startIndex + radioList.size() - 1)
						% radioList.size();

				count++;

				boolean playResult = playSong(startIndex);
				if (playResult) {
					currentSongIndex = startIndex;
					isAnySongAvailable = true;
					break;
				}
				if (count >= radioList.size()) {
					break;
				}
			}
			if (isAnySongAvailable) {
				return;
			}
			Toast.makeText(context.get(),
					R.string.alert_not_connected_not_downloaded,
					Toast.LENGTH_SHORT).show();

			return;
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Starts the 100 ms refresh loop. The runnable reposts itself after every successful
		// update.
		progressBarHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// After a lasting loss of audio focus the player is released and null: stop updating.
			if (mp == null)
				return;
			long totalDuration = 0;
			try {
				// The player throws IllegalStateException when it is not prepared, so the duration
				// stays 0.
				totalDuration = mp.getDuration();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			long currentDuration = 0;
			try {
				currentDuration = mp.getCurrentPosition();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			String songTitle = "";
			// Negative indices have no current lesson, so the title of the first entry is shown.
			if (PlayerService.currentSongIndex >= 0) {
				songTitle = radioList.get(PlayerService.currentSongIndex)
						.getRadioTitle();
			} else {
				songTitle = radioList.get(0).getRadioTitle();
			}

			try {
				// Displaying Total Duration time
				songTotalDurationLabel.get().setText(
					utils.milliSecondsToTimer(totalDuration));
				// Displaying time completed playing
				songCurrentDurationLabel.get().setText(
					utils.milliSecondsToTimer(currentDuration));

				// Displaying Current Song Title
				songTitleLabel.get().setText(songTitle);

				// Updating progress bar
				int progress = utils.getProgressPercentage(
						currentDuration, totalDuration);
				songProgressBar.get().setProgress(progress);

				// Running this thread after 100 milliseconds
				progressBarHandler.postDelayed(this, 100);
			} catch (Exception e) {
			}
		}
	};

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		progressBarHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking only makes sense once a lesson has been loaded into the player.
		if (currentSongIndex >= 0) {
			progressBarHandler.removeCallbacks(mUpdateTimeTask);
			int totalDuration = mp.getDuration();
			// Converts the 0–100 bar position into milliseconds of the current track.
			int currentPosition = utils.progressToTimer(seekBar.getProgress(),
					totalDuration);

			// forward or backward to certain seconds
			mp.seekTo(currentPosition);

			// update timer progress again
			updateProgressBar();
		}
	}

	/**
	 * On Song Playing completed if repeat is ON play same song again if shuffle
	 * is ON play random song
	 * */
	public void onCompletion(MediaPlayer mp) {

		// check for repeat is ON or OFF
		if (isRepeat) {
			// repeat is on play same song again
			playSong(currentSongIndex);
		} else { // check for shuffle is ON or OFF
			if (isShuffle) {
				// shuffle is on - play a random song
				Random rand = new Random();
				// The bounds reduce to nextInt(size), which picks any index from 0 to size - 1.
				PlayerService.currentSongIndex = rand.nextInt((radioList.size() - 1) - 0 + 1) + 0;
				playSong(PlayerService.currentSongIndex);
			} else { // no repeat or shuffle ON - play next song

				// skip to next song in daily session
				int startIndex = currentSongIndex;
				int skipped = 0;

				while (skipped++ < radioList.size() && !radioList
						.get((startIndex + 1) % radioList.size())
						.isLiveTime()) {
					startIndex = (startIndex + 1) % radioList.size();
				}

				// Unlike the button handlers, this loop has no attempt limit. It stops when
				// playback succeeds or when it reaches a non-live entry.
				while (true) {
					if (radioList.get(
							(startIndex + 1) % radioList.size())
							.isLiveTime()) {

						startIndex = (startIndex + 1) % radioList.size();

						boolean playResult = playSong(startIndex);
						if (playResult) {
							currentSongIndex = startIndex;
							break;
						}
					} else {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		// Reset player status
		PlayerService.currentSongIndex = -2;

		// Stop Handler
		progressBarHandler.removeCallbacks(mUpdateTimeTask);

		// The WiFi lock and the audio focus taken in onCreate go with the service.
		if (wifiLock != null)
			wifiLock.release();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

		// Stop Media Player
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
					btnPlay.get().setImageResource(R.drawable.btn_play);
				}
				mp.release();
			}
		} catch (Exception e) {
		}

		super.onDestroy();

	}

	private void initNotification(int currentSongIndex) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.icon_cungnhauhoctiengnhat;
		CharSequence tickerText = getResources().getString(R.string.app_name);
		long when = System.currentTimeMillis();

		@SuppressWarnings("deprecation")
		Notification notification = new Notification(icon, tickerText, when);

		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = null;

		// Only the first start command, which plays nothing, shows the app name.
		if (PlayerService.currentSongIndex == -2)
			contentTitle = getResources().getString(R.string.app_name);
		else
			contentTitle = radioList.get(currentSongIndex)
					.getRadioTitle();

		Intent notificationIntent = new Intent(this, RadioPlayerActivity.class);
		// Tapping the notification reopens the player activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
        builder.setSmallIcon( icon ); 
        builder.setContentTitle( contentTitle );
        
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), icon);
        builder.setLargeIcon(bitmap);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed NOTIFICATION_ID makes each call replace the previous notification instead of
		// adding a new one.
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error, so the completion
		// rules decide what plays next.
		return false;
	}

	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback; after a lasting loss the player was released, so the current lesson
			// is played again on a new one
			if (mp == null) {
				initMediaPlayer();
				if (currentSongIndex >= 0)
					playSong(currentSongIndex);
			} else {
				try {
					if (!mp.isPlaying())
						mp.start();
				// Restores full volume after a duck at 0.1.
				mp.setVolume(1.0f, 1.0f);
				} catch (Exception e) {
				}
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time: stop playback and
			// release media player
			try {
				if (mp.isPlaying())
					mp.stop();
			// The player is released and nulled. The next focus gain creates a new player and plays
			// the current lesson again.
			mp.release();
			mp = null;
			} catch (Exception e) {
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop playback. We
			// don't release the media player because playback is likely to
			// resume
			try {
				if (mp.isPlaying())
					mp.pause();
			} catch (Exception e) {
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing at an
			// attenuated level
			try {
				if (mp.isPlaying())
					mp.setVolume(0.1f, 0.1f);
			} catch (Exception e) {
		}
			break;
		}
	}

	/**
	 * Returns true only when every step, including the reachability check, finished without an
	 * exception. Any failure yields false.
	 */
	public boolean playSong(int currentSongIndex) {
		boolean isSongPlaying = false;

		// Play song
		try {
			songTitle = radioList.get(currentSongIndex)
					.getRadioTitle();
			songPath = radioList.get(currentSongIndex).getRadioPath();
			String connectionState = null;
			// For an .mp3 source, a local copy is preferred. For example, a source ending in
			// "/lesson1.mp3" maps to directoryPath + "/lesson1.mp3".
			if (songPath.endsWith(".mp3")) {
				// Using downloaded file if exists
				localSongPath = directoryPath
						+ songPath.substring(
							songPath.lastIndexOf("/"));
				File f = new File(localSongPath);
				
				if (f != null && f.exists()) {
					songPath = localSongPath;

				} else {
					connectionState = Utilities.isNetAvailable(context.get());
					if (connectionState.compareTo(NO_CONNECTED) == 0) {
						// The lesson is not downloaded and there is no network, so it cannot be
						// played.
						return isSongPlaying;
					} 
				}
			}

			// reset() returns the player to the idle state, which is required before setDataSource
			// can be called again.
			mp.reset();
			mp.setDataSource(songPath);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);

			mp.prepare();
			mp.start();

			// Check Media Player is playing status
			if (mp.isPlaying()) {
				// Changing Button Image to pause image
				btnPlay.get().setImageResource(R.drawable.btn_pause);
				String drawableName = "drawable/" + radioList.get(currentSongIndex).getRadioThumbnail();
				int imageResource = context.get().getResources().getIdentifier(drawableName, null, context.get().getPackageName());
				Drawable image = context.get().getResources().getDrawable(imageResource);
				imageThumbnail.get().setImageDrawable(image);
			}

			songTitleLabel.get().setText(songTitle);
			songProgressBar.get().setProgress(0);
			songProgressBar.get().setMax(100);
			
			// This toast is shown every time playback starts.
			Toast.makeText(context.get(), context.get().getResources().getString(R.string.notification_open_web_lesson), Toast.LENGTH_SHORT).show();

			// Updating progress bar
			updateProgressBar();

			// Update Notification
			initNotification(currentSongIndex);
			
			// Check whether the song file is reachable
			Thread connectionThread = new Thread(new Runnable() {
                 public void run(){
                	 // The URL check runs on a separate thread, presumably because network access
                	 // on the main thread is disallowed. join() below then waits for it, so the
                	 // flag is set before it is read.
                	 if(!Utilities.mediaFileUrlExists(songPath))
							isSongPathAvailable = false;
						else {
							isSongPathAvailable = true;
						}
                 }
            });
			
			connectionThread.start();
			
			try {
				connectionThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// connectionState is only assigned for an .mp3 source with no local copy, the one case
			// where localSongPath is this source's own download target.
			if (isSongPathAvailable && connectionState != null) {
				if (connectionState.compareTo(MOBILE_CONNECTED) == 0)
					Toast.makeText(context.get(),
							R.string.alert_mobile_connected,
							Toast.LENGTH_LONG).show();

				// Downloads the source into localSongPath while the lesson streams.
				downloadTask = new DownloadFilesTask();
				downloadTask.execute(songPath);
				
			}

			isSongPlaying = true;

		} catch (Exception e) {
		}

		return isSongPlaying;
	}

	// Downloads the current song into the lessons folder with a progress dialog
	class DownloadFilesTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(context.get());
			mProgressDialog.setMessage(context.get().getString(R.string.msg_downloading_file));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			// Cancelling deletes the partly written file, so a later playSong does not treat it as
			// a complete local copy.
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					context.get().getString(R.string.msg_cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Clear local file
							String localAudioPath = directoryPath
									+ songPath.substring(
											songPath.lastIndexOf(
													"/"));
							try {
								File f = new File(localAudioPath);
								if (f.exists())
									f.delete();
							} catch (Exception e) {

							}

							mProgressDialog.dismiss();
							cancel(true);
						}
					});

			mProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... fileURL) {

			int count;
			InputStream input = null;
			OutputStream output = null;
			// The file this download writes, deleted again if the download breaks off.
			String localAudioPath = localSongPath;
			try {
				// fileURL[0] is the songPath that was passed to execute().
				URL url = new URL(fileURL[0]);

				URLConnection conexion = url.openConnection();
				conexion.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				
				int lenghtOfFile = conexion.getContentLength();

				// download the file

				input = new BufferedInputStream(url.openStream());

				output = new FileOutputStream(localAudioPath);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams

				output.close();
				input.close();

			} catch (Exception e) {
				// A partial file would later be played as a complete local copy.
				new File(localAudioPath).delete();
			} finally {
				// Closes the streams again on every path, including after an exception part way
				// through.
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String unused) {
			// dismiss the dialog after the file was downloaded
			mProgressDialog.dismiss();
			// Update Path
			songPath = localSongPath;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
