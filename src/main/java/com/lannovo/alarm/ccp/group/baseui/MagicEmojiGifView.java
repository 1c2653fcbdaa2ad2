/*
 * Animates a decoded Movie by redrawing itself every frame from the time elapsed since its first
 * draw, centred and uniformly scaled to the view. The end notice is not tied to drawing: attaching
 * the view posts mEndRunnable after one pass length, and detaching cancels it. setOneShoot must
 * therefore be called before the view is attached, or no end notice is scheduled.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource with android.graphics.Movie, scaled to fit. In one-shot mode the listener
 * hears onGifEnd once a single pass has run after the view is shown.
 */
public class MagicEmojiGifView extends View {

    /** Pass length used when the GIF gives none. */
    private static final int DEFAULT_DURATION = 2000;

    private Movie mMovie;
    /**
     * The uptime of the current Movie's first draw. 0 means it has not started yet;
     * setGifImageResource resets it.
     */
    private long mStartTime;
    private boolean mOneShoot;
    private onGifListener mListener;

    private final Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onGifEnd();
            }
        }
    };

    public MagicEmojiGifView(Context context) {
        super(context);
    }

    public MagicEmojiGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int resId) {
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        // Restarts the clock so the new GIF plays from its first frame.
        mStartTime = 0;
        requestLayout();
        invalidate();
    }

    public void setOneShoot(boolean oneShoot) {
        mOneShoot = oneShoot;
    }

    public void setOnGifListener(onGifListener listener) {
        mListener = listener;
    }

    private int getDuration() {
        return mMovie != null && mMovie.duration() > 0 ? mMovie.duration() : DEFAULT_DURATION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOneShoot) {
            postDelayed(mEndRunnable, getDuration());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mEndRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mStartTime == 0) {
            mStartTime = now;
        }
        // For a 3000 ms pass at 4500 ms elapsed, loop mode shows time 1500 and one-shot mode shows
        // 3000.
        int elapsed = (int) (now - mStartTime);
        // One-shot holds the last frame; otherwise the GIF loops.
        mMovie.setTime(mOneShoot ? Math.min(elapsed, getDuration()) : elapsed % getDuration());
        // Uniform fit: a 100x50 GIF in a 300x300 view scales by 3, is drawn 300x150 and is shifted
        // down 75 to centre it.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Stops requesting frames once a one-shot pass is over, which leaves the last frame on
        // screen.
        if (!mOneShoot || elapsed < getDuration()) {
            invalidate();
        }
    }

    public interface onGifListener {
        void onGifEnd();
    }
}
