/*
 * Shows a single photo feed in detail. It reuses BaseFeedItemView's fields and shows the photo
 * cover and visit count, while favourite, title and count views stay hidden. A tap on the comment
 * count is passed to an optional listener set with setOnDetailListener.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.UrlHelper;

public class FeedPhotoDetailView extends BaseFeedItemView {
    /**
     * May be null; set by the host to handle comment taps.
     */
    private OnDetailListener mListener;

    public FeedPhotoDetailView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.feed_photo_item;
    }

    @Override
    protected void setupViews() {
        mCommentCountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps before a listener is set, or after it is cleared with null, do nothing.
                if (mListener != null) {
                    mListener.onComment();
                }
            }
        });
    }

    public void setOnDetailListener(OnDetailListener l) {
        mListener = l;
    }

    @Override
    public void setData(int position, Feed data) {
        super.setData(position, data);

        // Defaults to 0 when the extension has no counter.
        int count = 0;

        if (mExt.mCount != null) {
            count = mExt.mCount.getPlayCount(data.mFeedId);
        }

        // The same photo layout as the "P" case of the list item, minus the set-alarm and play
        // widgets.
        mActionTextView.setText(R.string.feed_action_photo);
        mPhotoVisitCountTextView.setText(getResources().getString(R.string.ci, count));
        mPhotoVisitCountTextView.setVisibility(View.VISIBLE);

        mFavCountTextView.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        mCountRootView.setVisibility(View.GONE);

        ImageLoaderHelper.displayListImage(UrlHelper.getImageUrl(mData.mResourceName),
                mCoverImageView, null);
    }

    public interface OnDetailListener {
        public void onComment();
    }
}
