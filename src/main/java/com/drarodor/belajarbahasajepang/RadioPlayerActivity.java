/*
 * Runs the lesson player screen and drives a background PlayerService by sending it a song index
 * in an Intent extra. Views are kept in public static fields and PlayerService state (mp,
 * currentSongIndex, its radioList) is read directly, so the two share state through statics.
 * Lifecycle callbacks stop the service once playback is not running and start it again on restart.
 * A playlist overlay slides over the player screen. Its visibility is tracked by isVisible and
 * finished in the animation callbacks.
 */
package com.drarodor.belajarbahasajepang;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class RadioPlayerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        Animation.AnimationListener {
	// Declare Variables
	public static ImageView btnPlay;
    public static ImageView btnNext;
    public static ImageView btnPrevious;
    public static ImageView listSongBtn;
    public static ImageView scriptBtn;
    public static ImageView imageThumbnail;
    public static SeekBar songProgressBar;
    public static TextView songTitle;
    public static TextView songCurrentDurationLabel;
    public static TextView songTotalDurationLabel;
    /**
     * Set when the service was stopped while not playing; onRestart uses it to decide whether to
     * start the service again.
     */
    public static boolean isPaused = false;
    /**
     * Lets onPause tell whether onCreate has run before it stops the service after a failed
     * playback check.
     */
    public static boolean isCreated = false;
    public static Context context;
    private Button backBtn;
    private RelativeLayout playerScreen;
    private LinearLayout listSongScreen;
    /**
     * Static so that RadioItemListAdapter can read it for isEnabled; it is replaced by the
     * provider's list in onCreate.
     */
    public static List<RadioItem> radioList = new ArrayList<>();
	private ListView listSongLv;
	private SongsProvider songsProvider;
	/**
	 * Holds the most recent Intent sent to PlayerService; stopService and the restart paths reuse
	 * it.
	 */
	public Intent playerService = null;
	private boolean isVisible = false;

	/**
	 * Extra key under which the service receives the index of the lesson to play.
	 */
	static final String SONG_INDEX = "songIndex";

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Stored before initViews because the click handlers show their toasts with this static
        // context.
        context = this;
		setContentView(R.layout.activity_radioplayer);
		initViews();
        isPaused = false;
        isCreated = true;

		songsProvider = new SongsProvider();

		// If loading fails, radioList keeps its earlier value, which may be the empty initial
		// list.
		try {
			radioList = songsProvider.getPlayList(this);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		if (playerService == null) {
			playerService = new Intent(this, PlayerService.class);
		}

		// The current index is carried over so that recreating the activity keeps the same lesson;
		// a negative index, such as -1 before anything has played, falls back to lesson 0.
		if (PlayerService.currentSongIndex >= 0) {
			playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
		} else {
			playerService.putExtra(SONG_INDEX, 0);
		}
		// Start Music Player Service
		startService(playerService);
	}

	/**
	 * The service is stopped here only when a player exists; in all three branches the
	 * notification is removed first.
	 */
	@Override
	protected void onDestroy() {
		if(playerService == null) {
			cancelNotification();
			super.onDestroy();
		} else if (PlayerService.mp == null) {
            cancelNotification();
			if (adView != null) {
				adView.destroy();
			}
			super.onDestroy();
		} else {
			cancelNotification();
			stopService(playerService);
			isPaused = true;
			if (adView != null) {
				adView.destroy();
			}
			super.onDestroy();
		}
	}

	/**
	 * Leaving the screen stops the service only when nothing is playing, so a playing lesson keeps
	 * going in the background.
	 */
	@Override
	protected void onPause() {
		if(playerService == null) {
			cancelNotification();
			super.onPause();
		} else if (PlayerService.mp == null) {
            cancelNotification();
			super.onPause();
		} else {
            // If the isPlaying check throws, the service is still stopped, provided onCreate has
            // run.
            try {
                if(!PlayerService.mp.isPlaying()) {
                    cancelNotification();
                    stopService(playerService);
                    isPaused = true;
                }
            } catch(Exception ex) {
                if (isCreated) {
                    cancelNotification();
                    stopService(playerService);
                }
            }
			if (adView != null) {
				adView.pause();
			}
            super.onPause();
		}
	}

	@Override
	protected void onResume() {
        super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Rebuilds the screen and restarts the service only after onPause or onDestroy stopped it, and
	 * only while the player still exists and is not playing. The catch branch repeats the same
	 * rebuild, so a failing isPlaying check also leads to a restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isPaused && playerService != null && PlayerService.mp != null) {
            try {
                if (PlayerService.mp != null && !PlayerService.mp.isPlaying()) {
                    setContentView(R.layout.activity_radioplayer);
                    initViews();
                    playerService = new Intent(this, PlayerService.class);
                    if (PlayerService.currentSongIndex >= 0) {
                        playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
                    } else {
                        playerService.putExtra(SONG_INDEX, 0);
                    }
                    startService(playerService);
                }
            } catch(RuntimeException ex) {
                setContentView(R.layout.activity_radioplayer);
                initViews();
                playerService = new Intent(this, PlayerService.class);
                if (PlayerService.currentSongIndex >= 0) {
                    playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
                } else {
                    playerService.putExtra(SONG_INDEX, 0);
                }
                startService(playerService);
            }
		}
	}
	
    /**
     * Removes the player notification using the id that PlayerService posts it under.
     */
    public void cancelNotification() {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancel(PlayerService.NOTIFICATION_ID);
    }

	/**
	 * Must run after setContentView, since it looks up views in the current layout and replaces
	 * the static references with them. The playlist starts hidden, which matches isVisible being
	 * false. Every button routes to onClick, which tells them apart by view id.
	 */
	private void initViews() {
		playerScreen = findViewById(R.id.playerScreen);
		listSongScreen = findViewById(R.id.list_song_layout);
		listSongScreen.setVisibility(View.INVISIBLE);

        btnPlay = findViewById(R.id.btnPlay);
        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);
        listSongBtn = findViewById(R.id.btnPlaylist);
        scriptBtn = findViewById(R.id.btnScript);
		imageThumbnail = findViewById(R.id.imageThumbnail);

        songProgressBar = findViewById(R.id.songProgressBar);
        songTitle = findViewById(R.id.songTitle);
        songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
		backBtn = findViewById(R.id.back_btn);

		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		btnPlay.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPrevious.setOnClickListener(this);
		listSongBtn.setOnClickListener(this);
		scriptBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		imageThumbnail.setOnClickListener(this);
	}
	
	/**
	 * Create custom menu
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_main, menu);
	    
	    return true;
	}
	
	/**
	 * On selecting action bar icons
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.menu_about:
	            // open the developer page
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
	            return true;

	        // Cancels the notification and stops the service before ending the process.
	        case R.id.menu_exit:
	            // exit the app and stop service
	        	cancelNotification();
				if (playerService != null) {
                    stopService(playerService);
                }
                playerService = null;
	            System.exit(0);
	            finish();
	            return true;
	        
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Do nothing on Press Back button event
	 * */
	@Override
	public void onBackPressed() {

	}
	
	/**
	 * Click event call
	 * */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnScript:
			// show the script of this lesson
			String url = getString(R.string.easy_japanese_page);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;

		// The playlist opens only after playback has started, which is shown by a current index
		// other than -1. The list is reloaded if empty, and a fresh adapter is built on each open
		// so that the rows show current download and live states.
		case R.id.btnPlaylist:
            if (PlayerService.currentSongIndex == -1) {
                Toast.makeText(context, R.string.warning_press_play, Toast.LENGTH_SHORT).show();
                return;
            }
			listSongLv = findViewById(R.id.listsong_listview);
			// getting list of songs
			if (radioList == null || radioList.size() == 0) {
				radioList = this.songsProvider.getPlayList(this);
			}
			RadioItemListAdapter adapter = new RadioItemListAdapter(
                    context, R.layout.radio_row_item, radioList);
			listSongLv.setAdapter(adapter);
			listSongLv.setOnItemClickListener(this);
			showListSongScreen();
			break;

		case R.id.imageThumbnail:
            if (PlayerService.currentSongIndex == -1) {
                Toast.makeText(context, R.string.warning_press_play, Toast.LENGTH_SHORT).show();
                return;
            }
			Toast.makeText(context, R.string.notification_open_radio_website, Toast.LENGTH_SHORT).show();
            // Reached for indexes of 0 or more; any other negative value than -1 opens nothing.
            if(PlayerService.currentSongIndex >= 0) {
                // Indexes into the service's own list, which is assumed to have the same order as
                // this activity's radioList.
                url = PlayerService.radioList.get(PlayerService.currentSongIndex).getRadioPage();
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
			break;

		// Toggles the overlay, so pressing back while the playlist is showing hides it.
		case R.id.back_btn:
			showListSongScreen();
			break;
		}
	}

	/**
	 * Item click event on List View
	 * */
	@Override
	public void onItemClick(AdapterView<?> lv, View view, int position, long id) {
		switch (lv.getId()) {
		case R.id.listsong_listview:
			playerService = new Intent(this, PlayerService.class);
			playerService.putExtra(SONG_INDEX, position);
			startService(playerService);
			showListSongScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the overlay. On show, the list is made visible before sliding in. On hide, the
	 * player screen is made visible first so it sits underneath as the list slides out. isVisible
	 * is flipped before the animation starts, so onAnimationEnd sees the new state.
	 */
	private void showListSongScreen() {
		Animation anim;
		if (!isVisible) {
			listSongScreen.setVisibility(View.VISIBLE);
			anim = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
			isVisible = true;
		} else {
			anim = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
			isVisible = false;
			playerScreen.setVisibility(View.VISIBLE);
		}
		anim.setAnimationListener(this);
		listSongScreen.startAnimation(anim);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * After the slide ends, the screen now covered or slid away is made invisible.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (isVisible) {
			playerScreen.setVisibility(View.INVISIBLE);
		} else {
			listSongScreen.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
