/*
 * Plays one video, given as the launching intent's data URI, full screen with an overlay action
 * bar titled with the file name. The action bar appears whenever the media controller is displayed
 * and is hidden again after three seconds by a handler-posted runnable. Buffering callbacks and
 * onPrepared toggle a progress indicator. The position is saved in onPause and restored in
 * onResume. Completion, the error dialog's OK button and the home button all close the activity
 * through finish(), which reports to AppActiveUtils.
 */
package com.nordevik.eagle.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.R;

import java.io.File;

public class MoviePlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, VideoView.OnMediaControllerDisplayListener {
	private static final String TAG = "MoviePlayerActivity";
	/**
	 * Milliseconds the action bar stays visible after the controller appears or the activity
	 * resumes.
	 */
	private static final int MEDIA_PLAYER_CONTROLLER_TOP_BAR_SHOW_TIME = 3000;

	private VideoView mVideoView;
	/**
	 * Position in milliseconds taken in onPause and sought to in onResume, so playback continues
	 * where it stopped.
	 */
	private int mCurrentPos;
	private View mProgressBar;
	private Handler mHandler = new Handler();
	private ActionBar mActionBar;
	/**
	 * Each scheduler removes any pending copy before posting, so only one hide is queued and the
	 * three-second timer restarts.
	 */
	private Runnable mDismissBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (mActionBar != null) {
				mActionBar.hide();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; the overlay lets the action bar float over the
		// video without resizing it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		String uriString = intent.getDataString();
		// With nothing to play the activity finishes without a layout, leaving the view fields
		// null.
		if (uriString == null) {
			finish();
		} else {
			mActionBar = getActionBar();
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			mActionBar.setIcon(R.drawable.ic_menu_video_play_back);
			// Last path segment, e.g. "/DCIM/100/clip.mp4" gives "clip.mp4"; with no separator
			// lastIndexOf returns -1 and the whole string is used.
			mActionBar.setTitle(uriString.substring(uriString.lastIndexOf(File.separator) + 1));

			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.menu_action_bar_bg));

			mActionBar.hide();
			setContentView(R.layout.movie_activity);
			mVideoView = (VideoView) findViewById(R.id.video);
			mProgressBar = findViewById(R.id.buffering_indicator);

			MediaController controller = new MediaController(this);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnInfoListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnMediaControllerDisplayListener(this);
			mVideoView.setVideoURI(Uri.parse(uriString));
			mVideoView.setMediaController(controller);
			// Controller and view reference each other: the view shows the controller and the
			// controller drives the view as its player.
			controller.setMediaPlayer(mVideoView);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Clears the indicator that onResume makes visible.
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public void onDismiss() {
		if (mActionBar != null) {
			mActionBar.hide();
		}
	}

	@Override
	public void onDisplay() {
		if (mActionBar != null) {
			mActionBar.show();
		}
		mHandler.removeCallbacks(mDismissBarRunnable);
		mHandler.postDelayed(mDismissBarRunnable,
				MEDIA_PLAYER_CONTROLLER_TOP_BAR_SHOW_TIME);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		new AlertDialog.Builder(this, R.style.AlertDialogCustom)
				.setTitle(R.string.dialog_msg_title_error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.gallery_error_while_playing_stream)
				.setPositiveButton(getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create().show();
		// Reports the error as handled; the activity closes only when the user presses OK.
		return true;
	}

	@Override
	protected void onPause() {
		// Pausing first makes the saved position the point where playback actually stopped.
		mVideoView.pause();
		mCurrentPos = mVideoView.getCurrentPosition();
		AppActiveUtils.onActivityPause("MoviePlayerActivity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays visible until onPrepared or a buffering-end event hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		mVideoView.seekTo(mCurrentPos);
		mVideoView.start();
		AppActiveUtils.onActivityResume("MoviePlayerActivity");

		mHandler.removeCallbacks(mDismissBarRunnable);
		mHandler.postDelayed(mDismissBarRunnable,
				MEDIA_PLAYER_CONTROLLER_TOP_BAR_SHOW_TIME);
	}

	@Override
	protected void onDestroy() {
		// the view is never set up when the intent carries no data
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			Log.i(TAG, "onInfo " + what);
		}
		// Returning false reports the event as not handled.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int uiOptions = mVideoView.getSystemUiVisibility();
		// Dims the system bars only when they are fully visible; other flag states are left as
		// they are.
		if (uiOptions == View.SYSTEM_UI_FLAG_VISIBLE) {
			mVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void finish() {
		AppActiveUtils.finish("MoviePlayerActivity");
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		AppActiveUtils.onBackKeyPress("MoviePlayerActivity");
		mActionBar.hide();
		super.onBackPressed();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		// The action bar home button, enabled in onCreate, closes the player.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
}
