/*
 * Plays one video uri on this view's surface with a MediaPlayer that is rebuilt on every open. A
 * player exists only while both a uri and a live surface are present: setting the path or creating
 * the surface calls openVideo, and destroying the surface releases the player. mPrepared gates
 * every player query. mStartWhenPrepared records a start requested before preparation finished, so
 * that the prepared callback can begin playback.
 */
package com.lannovo.alarm.record.video.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lannovo.alarm.util.MyLog;

/**
 * 视频播放View：SurfaceView + MediaPlayer。The player opens once both the path and the surface
 * are there; start() before that plays as soon as the video is prepared.
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {

	private Uri mUri;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private boolean mPrepared;
	/**
	 * Set by start and cleared by setVideoPath, reOpen and pause; read only in the prepared
	 * callback.
	 */
	private boolean mStartWhenPrepared;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	public SurfaceVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public SurfaceVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoPath(String path) {
		setVideoPath(Uri.parse(path));
	}

	public void setVideoPath(Uri uri) {
		mUri = uri;
		mStartWhenPrepared = false;
		openVideo();
	}

	/**
	 * Opens the same video again from its start, paused.
	 */
	public void reOpen() {
		mStartWhenPrepared = false;
		openVideo();
	}

	private void openVideo() {
		// If either piece is missing nothing happens; surfaceCreated or a later setVideoPath opens
		// the player once both are present.
		if (mUri == null || mSurfaceHolder == null) {
			return;
		}
		// Any previous player is reset and released first, so only one player ever holds the
		// surface.
		release();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mPrepared = true;
					if (mOnPreparedListener != null) {
						mOnPreparedListener.onPrepared(mp);
					}
					// The caller's listener runs before playback begins, so it can seek or resize
					// first.
					if (mStartWhenPrepared) {
						mp.start();
					}
				}
			});
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
			mMediaPlayer.setDataSource(getContext(), mUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			MyLog.logE("SurfaceVideoView open " + mUri + ": " + e);
			// On any setup error the partly built player is released, leaving mMediaPlayer null so
			// that a later start tries to open again.
			release();
		}
	}

	public void start() {
		mStartWhenPrepared = true;
		// Three cases: a prepared player starts at once, a player still preparing keeps the flag
		// for onPrepared, and with no player an open is tried.
		if (mMediaPlayer != null && mPrepared) {
			mMediaPlayer.start();
		} else if (mMediaPlayer == null) {
			openVideo();
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * Pauses and drops any start still waiting for the video to be prepared.
	 */
	public void pauseClearDelayed() {
		pause();
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null && mPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	public int getDuration() {
		return mMediaPlayer != null && mPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(l);
		}
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnVideoSizeChangedListener(l);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// Keeps a start requested before the surface existed, so it still plays once the video is
		// prepared.
		boolean start = mStartWhenPrepared;
		openVideo();
		mStartWhenPrepared = start;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		// The player cannot outlive its surface. The uri is kept, so the next surfaceCreated opens
		// the video again.
		release();
	}
}
