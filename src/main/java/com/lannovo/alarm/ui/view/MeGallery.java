/*
 * A Gallery that stops forward movement at the second-to-last item, turns each fling into a
 * one-item step, and passes taps to the item click listener. It can also shift itself left with a
 * negative margin. onScroll and onFling share the count-minus-two limit, so with six items a
 * gesture never selects past index 4. Unselected items are drawn fully opaque.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;

import java.lang.reflect.Field;

public class MeGallery extends Gallery {

    public MeGallery(Context context) {
        super(context);
        init();
    }

    public MeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeGallery(Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setUnselectedAlpha(1);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        //处理最后滚动到2个时的问题
        boolean result = false;
        // A positive distanceX means the finger moved left, toward later items. Once the selection
        // reaches count minus two (for example position 4 of 6), it is pinned there and the scroll
        // is consumed; max keeps the target at 0 when there are fewer than two items.
        if (distanceX > 0) {
            int position = this.getSelectedItemPosition();
            int count = this.getCount();
            if (position >= count - 2) {
                this.setSelection(Math.max(0, count - 2));
                result = true;
            } else {
                result = super.onScroll(e1, e2, distanceX, distanceY);
            }
        } else {
            result = super.onScroll(e1, e2, distanceX, distanceY);
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // Only the horizontal travel between the down and up events counts, not the velocity. More
        // than 20 px to the right steps back one item, and more than 20 px to the left steps
        // forward unless already at count minus two. Smaller moves return false.
        float xDiff = e2.getX() - e1.getX();
        if (xDiff > 20) {
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            result = true;
        } else if (xDiff < -20) {
            int position = getSelectedItemPosition();
            int count = getCount();
            if (position < count - 2) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            result = true;
        }
        return result;
    }

    public void alignGalleryToLeft() {
        int screenWidth = DeviceUtil.getScreenWidth(getContext());

        int galleryWidth = screenWidth - DensityUtil.dip2px(getContext(), 20);

        int mid = getContext().getResources().getDimensionPixelSize(R.dimen.me_gallery_space);
        int width;

        // The item width assumes four items and three gaps. With a gallery width of 1020 px and a
        // gap of 20 px, itemWidth is 240 and width becomes 1020 - 240 - 40 = 740, applied below as
        // a left margin of -740.
        int itemWidth = (galleryWidth - 3 * mid) / 4;
        if (galleryWidth <= itemWidth) {
            width = galleryWidth / 2 - itemWidth / 2 - mid;
        } else {
            width = galleryWidth - itemWidth - 2 * mid;
        }

        if (width < 0) {
            width = 0;
        }

        // The layout params from the parent must be MarginLayoutParams; they are edited in place,
        // keeping the top, right and bottom margins.
        MarginLayoutParams mlp = (MarginLayoutParams) MeGallery.this.getLayoutParams();
        mlp.setMargins(-width, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result = true;
        try {
            // Reads Gallery's private mDownTouchPosition by reflection to find the item the touch
            // began on. The listener receives null for parent and view and 0 for id. If the
            // reflection fails, the error is logged and the stock Gallery tap handling runs
            // instead.
            Field mDownTouchPosition = MeGallery.class.getSuperclass().getDeclaredField("mDownTouchPosition");
            mDownTouchPosition.setAccessible(true);
            int position = mDownTouchPosition.getInt(this);

            if (position >= 0 && getOnItemClickListener() != null) {
                getOnItemClickListener().onItemClick(null, null, position, 0l);
            }
            result = false;
        } catch (Exception ex) {
            MyLog.logE(ex.toString());
            result = super.onSingleTapUp(e);
        }
        return result;
    }
}
