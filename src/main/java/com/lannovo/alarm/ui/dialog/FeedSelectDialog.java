/*
 * Shows a top-centered popup for picking one of five feed filters, each tied to an integer type
 * stored as a view tag. A click stores that type, restyles the options, reports the type to the
 * listener and closes the dialog. changeCheckedStatus is the single place that turns mType into
 * visible state. It runs once in onCreate and again on each click, so setCurrentType should be
 * called before the dialog is first shown.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.FeedCount;
import com.lannovo.alarm.util.DensityUtil;

public class FeedSelectDialog extends Dialog {

    public interface OnChangeListener {
        void onChange(int position);
    }

    public OnChangeListener mListener;
    private TextView[] mTextViewArray;
    private TextView mAllTextView;
    private TextView mMeLikeTextView;
    private TextView mLikeMeTextView;
    private TextView mLikeBothTextView;
    private TextView mNearbyTextView;
    private ImageView mAllAlertImage;
    private ImageView mMeLikeAlertImage;
    private ImageView mLikeMeAlertImage;
    private ImageView mLikeBothAlertImage;
    private ImageView mNearbyAlertImage;

    private FeedCount mCount;
    private int mType;   // 0所有， 1彼此喜欢, 2喜欢我的， 3我喜欢的, 4附近的

    public FeedSelectDialog(Context context) {
        super(context, R.style.Theme_Dialog_Popup);

        WindowManager.LayoutParams wp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The popup sits just under the action bar, overlapping it by 3dp.
        wp.y = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height) - DensityUtil.dip2px(context, 3);
        onWindowAttributesChanged(wp);
        setCanceledOnTouchOutside(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_feed);

        mAllTextView = (TextView) findViewById(R.id.all_text);
        // Tags must match the type codes used by mType and changeCheckedStatus; the click handler
        // casts them back to Integer.
        mAllTextView.setTag(0);
        mMeLikeTextView = (TextView) findViewById(R.id.me_like_text);
        mMeLikeTextView.setTag(3);
        mLikeMeTextView = (TextView) findViewById(R.id.like_me_text);
        mLikeMeTextView.setTag(2);
        mLikeBothTextView = (TextView) findViewById(R.id.like_both_text);
        mLikeBothTextView.setTag(1);
        mNearbyTextView = (TextView) findViewById(R.id.nearby_text);
        mNearbyTextView.setTag(4);

        mAllAlertImage = (ImageView) findViewById(R.id.all_alert_image);
        mMeLikeAlertImage = (ImageView) findViewById(R.id.me_like_alert_image);
        mLikeMeAlertImage = (ImageView) findViewById(R.id.like_me_alert_image);
        mLikeBothAlertImage = (ImageView) findViewById(R.id.like_both_alert_image);
        mNearbyAlertImage = (ImageView) findViewById(R.id.nearby_alert_image);

        mTextViewArray = new TextView[]{mAllTextView, mMeLikeTextView, mLikeMeTextView, mLikeBothTextView, mNearbyTextView};
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int type = (Integer) view.getTag();
                mType = type;
                changeCheckedStatus();
                if (mListener != null) {
                    mListener.onChange(mType);
                }
                dismiss();
            }
        };

        mAllTextView.setOnClickListener(onClickListener);
        mMeLikeTextView.setOnClickListener(onClickListener);
        mLikeMeTextView.setOnClickListener(onClickListener);
        mLikeBothTextView.setOnClickListener(onClickListener);
        mNearbyTextView.setOnClickListener(onClickListener);
        changeCheckedStatus();

    }

    /**
     * The option whose tag equals mType gets the highlight color and every other option gets a
     * fixed gray. All alert images are hidden first, and only the one for the current type is
     * shown again. A type outside 0 to 4 leaves no text highlighted and no image visible.
     */
    private void changeCheckedStatus() {

        for (TextView textView : mTextViewArray) {
            int type = (Integer) textView.getTag();
            if (mType == type) {
                textView.setTextColor(getContext().getResources().getColor(R.color.import_b));
            } else {
                textView.setTextColor(0xff787878);
            }
        }

        mAllAlertImage.setVisibility(View.GONE);
        mLikeBothAlertImage.setVisibility(View.GONE);
        mLikeMeAlertImage.setVisibility(View.GONE);
        mMeLikeAlertImage.setVisibility(View.GONE);
        mNearbyAlertImage.setVisibility(View.GONE);

        if (mType == 0) {
            mAllAlertImage.setVisibility(View.VISIBLE);
        } else if (mType == 1) {
            mLikeBothAlertImage.setVisibility(View.VISIBLE);
        } else if (mType == 2) {
            mLikeMeAlertImage.setVisibility(View.VISIBLE);
        } else if (mType == 3) {
            mMeLikeAlertImage.setVisibility(View.VISIBLE);
        } else if (mType == 4) {
            mNearbyAlertImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the preselected filter that onCreate will highlight.
     */
    public void setCurrentType(int type) {
        mType = type;
    }

    public void setOnChangeListener(OnChangeListener l) {
        mListener = l;
    }

    public void setCount(FeedCount count) {
        mCount = count;
    }
}
