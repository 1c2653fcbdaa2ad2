/*
 * A slide-to-close bar for an alarm. The user drags the time_close_txt slider to the right, and if
 * it is released past the middle of the close_alarm_tip text, the OnCloseListener is called.
 * Otherwise the slider animates back to where it started. onLayout places both children once, and
 * onTouchEvent tracks the drag through the shared leftMargin and _xDelta fields. On release, the
 * code either notifies the listener or posts BackDragImgTask to mHandler. That task moves the
 * slider home and then restarts the slider's shimmer.
 */
package cn.dorlelia.slide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DeviceUtil;

public class SlideRelativeLayout extends RelativeLayout {

    private int _xDelta;
    private int _yDelta;

    // 用于投递回弹任务
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private OnCloseListener mListener;

    public void setOnCloseListener(OnCloseListener l) {
        mListener = l;
    }

    public SlideRelativeLayout(Context context) {
        super(context);
        mContext = context;
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    private ShimmerTextView ivMove;
    private ShimmerTextView tvInfo;
    private Shimmer shimmer;

    /**
     * Cleared after the first layout, so later layout passes, such as those caused by
     * setLayoutParams during a drag, do not reset the slider.
     */
    private boolean isSetSize = true;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ivMove = (ShimmerTextView) findViewById(R.id.time_close_txt);
        tvInfo = (ShimmerTextView) findViewById(R.id.close_alarm_tip);

        shimmer = new Shimmer();
        // Both shimmers start after a 1000 ms delay; the slider's is cancelled when a drag starts
        // on it and started again after the spring-back.
        shimmer.setStartDelay(1000);
        shimmer.start(tvInfo);
        shimmer.start(ivMove);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Stays 0 until the first ACTION_DOWN copies the slider's margin into it; after that it is the
     * limit for dragging and the target of the spring-back.
     */
    private int leftMargin = 0;//滑块所能滑到的最左边位置

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        synchronized (this) {
            if (isSetSize) {
                /** 设置ivMove  **/
                LayoutParams ivMovelParams = (LayoutParams) ivMove.getLayoutParams();
                // The slider is inset by a ninth of the screen width, e.g. 120 px on a 1080 px
                // screen, and the tip starts after it at 120 plus the slider's width, which
                // super.onLayout has just measured.
                int leftWidth = DeviceUtil.getScreenWidth(mContext) / 9;
                ivMovelParams.leftMargin = leftWidth;
                ivMove.setLayoutParams(ivMovelParams);

                /** 设置tvInfo **/
                LayoutParams tvInfolParams = (LayoutParams) tvInfo.getLayoutParams();
                tvInfolParams.leftMargin = leftWidth + ivMove.getWidth();
                tvInfo.setLayoutParams(tvInfolParams);

                isSetSize = false;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        int y = (int) event.getY();
        boolean handleEvent;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ivMove.setBackgroundColor(mContext.getResources().getColor(R.color.slide_text_bg));

                /** 记住滑块初始位置,作为所能滑到的最左边位置 **/
                LayoutParams lParams = (LayoutParams) ivMove.getLayoutParams();
                if (leftMargin == 0) {
                    leftMargin = lParams.leftMargin;
                }

                // Example: margin 120 and touch at x = 150 give a delta of 30, so a move to x =
                // 250 sets the margin to 220.
                _xDelta = x - lParams.leftMargin;

                // Returning false when the press misses the slider means no further events of that
                // gesture reach this layout.
                handleEvent = handleActionDownEvenet(event);

                break;
            case MotionEvent.ACTION_UP:
                handleActionUpEvent(event);

                ivMove.setBackgroundDrawable(new ColorDrawable());
                handleEvent = true;
                break;
            case MotionEvent.ACTION_MOVE:
                LayoutParams layoutParams = (LayoutParams) ivMove.getLayoutParams();
                if (layoutParams.leftMargin >= leftMargin) {
                    if ((x - _xDelta) > leftMargin) {
                        layoutParams.leftMargin = x - _xDelta;
                        ivMove.setLayoutParams(layoutParams);
                    }
                }

            // ACTION_MOVE has no break and falls through here, so a move's return value comes from
            // RelativeLayout.
            default:
                handleEvent = super.onTouchEvent(event);
                break;
        }
        return handleEvent;
    }

    /** 回弹Task,滑块本来应该回到的位置就是初始位置 **/
    private Runnable BackDragImgTask = new Runnable() {
        @Override
        public void run() {
            // Steps 30 px left and reposts itself with no delay until it reaches the limit, then
            // snaps to it: from 200 with a limit of 80 it goes 170, 140, 110, 80.
            LayoutParams layoutParams = (LayoutParams) ivMove.getLayoutParams();
            layoutParams.leftMargin = layoutParams.leftMargin - 30;
            if (layoutParams.leftMargin > leftMargin) {
                ivMove.setLayoutParams(layoutParams);
                mHandler.postDelayed(BackDragImgTask, 0);
            } else {
                layoutParams.leftMargin = leftMargin;
                ivMove.setLayoutParams(layoutParams);

                shimmer.start(ivMove);

            }
        }
    };

    private Context mContext;

    /**
     * 开始滑动要验证滑块是否能否移动,如果起始点是在滑块上,
     * 表示滑块将被移动
     */
    private boolean handleActionDownEvenet(MotionEvent event) {
        Rect rect = new Rect();
        ivMove.getHitRect(rect);
        boolean isHit = rect.contains((int) event.getX(), (int) event.getY());

        if (isHit) {

            shimmer.cancel();

        }

        return isHit;
    }

    /**
     * 如果松开手时滑块已越过提示文字的中点,则关闭闹钟,否则回弹
     */
    private void handleActionUpEvent(MotionEvent event) {
        LayoutParams ivMoveParams = (LayoutParams) ivMove.getLayoutParams();
        int x = ivMoveParams.leftMargin;
        // Example: tip at left 300 with width 400 gives a midpoint of 500, so a release at margin
        // 520 closes and one at 480 springs back.
        int width = tvInfo.getLeft();
        int mid = width + tvInfo.getWidth() / 2;
        if (x > mid) {
            // With no listener set, a release past the midpoint leaves the slider there and posts
            // no spring-back.
            if (mListener != null) mListener.onClose();
        } else {
            mHandler.postDelayed(BackDragImgTask, 0);
        }
    }

    //回调 关闭闹钟
    public interface OnCloseListener {
        void onClose();
    }

}
