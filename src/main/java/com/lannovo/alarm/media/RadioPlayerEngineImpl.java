/*
 * Streams one Play with an Android MediaPlayer subclass. openPlay only records the target; play
 * asks the listener through onTrackStart, builds a player that prepares asynchronously, and while
 * preparation runs it sets playAfterPrepare so onPrepared calls play again. Once started, a
 * handler task reports progress every second. stop and cleanUp release the player;
 * MEDIA_ERROR_UNKNOWN, or more than two errors of value -1 within one second, end playback with a
 * stream-error callback. Callbacks posted through mHandler run on the thread that constructed the
 * engine.
 */
package com.lannovo.alarm.media;

import android.media.MediaPlayer;
import android.os.Handler;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.util.MyLog;

import java.io.IOException;

public class RadioPlayerEngineImpl implements PlayerEngine {

    private Play mPlay = null;
    private InternalMediaPlayer mCurrentMediaPlayer;
    private PlayerEngineListener mPlayerEngineListener;
    private Handler mHandler;

    /**
     * Reports position in whole seconds (12500 ms gives 12) with total 0, and queues itself again
     * every second while a listener is set; play and onCompletion remove it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mPlayerEngineListener != null) {
                if (mCurrentMediaPlayer != null) {
                    mPlayerEngineListener.onTrackProgress((mCurrentMediaPlayer.getCurrentPosition() / 1000), 0);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Error throttling: more than ACCEPTABLE_FAIL_NUMBER failures inside FAIL_TIME_FRAME
     * milliseconds abort playback.
     */
    private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    private static final long FAIL_TIME_FRAME = 1000;
    /**
     * Start of the current failure window and the number of failures counted in it.
     */
    private long mLastFailTime = 0;
    private long mTimesFailed = 0;

    public RadioPlayerEngineImpl() {
        // new Handler() binds to the constructing thread's Looper, so that thread must have one.
        mHandler = new Handler();
    }

    public void openPlay(Play play) {
        // Only records the target; the player is replaced on the next play() because it holds a
        // different Play.
        mPlay = play;
    }

    @Override
    public void pause() {
        if (mCurrentMediaPlayer != null) {
            // While preparing, pausing only cancels the deferred start; an idle or stopped player
            // gets no call and no event.
            if (mCurrentMediaPlayer.preparing) {
                mCurrentMediaPlayer.playAfterPrepare = false;
            } else if (mCurrentMediaPlayer.isPlaying()) {
                mCurrentMediaPlayer.pause();
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackPause();
                }
            }
        }
    }

    @Override
    public void play() {
        // do not do anything without a listener.
        if (mPlayerEngineListener != null && mPlayerEngineListener.onTrackStart() && mPlay != null) {
            // build returns null for a missing stream or a failed setup, and nothing more happens
            // in this call.
            if (mCurrentMediaPlayer == null) {
                mCurrentMediaPlayer = build(mPlay);
            }
            // Plays are compared by reference; a different Play releases the old player before a
            // new one is built.
            if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.play != mPlay) {
                cleanUp();
                mCurrentMediaPlayer = build(mPlay);
            }
            if (mCurrentMediaPlayer != null) {
                if (!mCurrentMediaPlayer.preparing) {
                    // Calling play on a playing player restarts it: stop, a synchronous prepare,
                    // and then the start below, since isPlaying is now false.
                    if (mCurrentMediaPlayer.isPlaying()) {
                        mCurrentMediaPlayer.stop();
                        try {
                            mCurrentMediaPlayer.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!mCurrentMediaPlayer.isPlaying()) {
                        MyLog.logD("Player [playing] " + mCurrentMediaPlayer.play.getName());
                        // Removing first keeps only one progress task queued.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler.postDelayed(mUpdateTimeTask, 1000);
                        mCurrentMediaPlayer.start();
                    }

                } else {

                    // Deferred: onPrepared calls play() again if this Play is still the current
                    // one.
                    mCurrentMediaPlayer.playAfterPrepare = true;
                }
            }

        }
    }

    @Override
    public void stop() {
        // onTrackStop is sent even when no player existed.
        cleanUp();
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackStop();
        }
    }

    /**
     * Even when stop throws IllegalStateException and the method returns, the finally block still
     * releases the player and clears the field.
     */
    private void cleanUp() {
        if (mCurrentMediaPlayer != null) {
            try {
                mCurrentMediaPlayer.stop();
            } catch (IllegalStateException ise) {
                return;
            } finally {
                mCurrentMediaPlayer.release();
                mCurrentMediaPlayer = null;
            }
        }
    }

    /**
     * MediaPlayer tagged with the Play it streams and its preparation flags.
     */
    private class InternalMediaPlayer extends MediaPlayer {
        public Play play;
        public boolean preparing = false;
        public boolean playAfterPrepare = false;
    }

    private InternalMediaPlayer build(final Play play) {

        final InternalMediaPlayer mediaPlayer;
        // With no stream, the listener gets a stream error and stop() releases any current player
        // and sends onTrackStop; a setup exception instead returns null with no callback.
        if (play.getStream() == null) {
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackStreamError();
            }
            stop();
            mediaPlayer = null;
        } else {
            try {
                mediaPlayer = new InternalMediaPlayer();
                mediaPlayer.setDataSource(AlarmApplication.getInstance(), play.getStream());
                mediaPlayer.play = play;
                // Final alias so the callbacks below can read this player's own flags and Play.
                final InternalMediaPlayer player = mediaPlayer;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion stops progress reports and notifies the listener, but the
                        // player is not released here.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        System.out.println("onCompletion=============mediaPlayer.isPlaying="
                                + player.isPlaying());
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener.onTrackStop();
                        }
                    }

                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Resumes only if this player still holds the current Play and a start was
                        // requested while it prepared.
                        player.preparing = false;
                        if (mPlay == player.play && player.playAfterPrepare) {
                            player.playAfterPrepare = false;
                            play();
                        }
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener.onTrackBuffering(percent);
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        MyLog.logW("RadioPlayerEngineImpl fail, what (" + what + ") extra (" + extra
                                + ")");
                        // If there is a serious error, give up.
                        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackStreamError();
                            }
                            stop();
                            return true;
                        }
                        if (what == -1) {
                            final long now = System.currentTimeMillis();
                            // The window is measured from its first failure: failures at 0, 400
                            // and 900 ms count 1, 2, 3 and the third aborts; one at 1500 ms starts
                            // a new window with count 1.
                            if (now - mLastFailTime > FAIL_TIME_FRAME) {
                                mTimesFailed = 1;
                                mLastFailTime = now;
                                MyLog.logW("RadioPlayerEngineImpl " + mTimesFailed
                                        + " fail within FAIL_TIME_FRAME");

                            } else {
                                mTimesFailed++;
                                if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                                    MyLog.logW("RadioPlayerEngineImpl too many fails, aborting playback");
                                    if (mPlayerEngineListener != null) {
                                        mPlayerEngineListener.onTrackStreamError();
                                    }
                                    stop();
                                    return true;
                                }
                            }
                        }
                        // Returning false lets MediaPlayer go on to call the completion listener.
                        return false;
                    }
                });
                MyLog.logD("Player [buffering] " + mediaPlayer.play.getName());
                // Set before prepareAsync so a play() arriving before onPrepared is deferred
                // rather than calling start().
                mediaPlayer.preparing = true;
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return mediaPlayer;
    }

    @Override
    public Play getPlay() {
        return mPlay;
    }

    @Override
    public boolean isPlaying() {
        // Reports false during preparation, even when a deferred start is pending.
        if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing) {
            return mCurrentMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void setListener(PlayerEngineListener playerEngineListener) {
        mPlayerEngineListener = playerEngineListener;
    }

}
