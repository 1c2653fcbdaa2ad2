/*
 * Shows one row of up to four square user photos. setData binds a row index and a MePhoto whose
 * mPhotoList holds this row's photos. A tap turns the tapped slot back into an index in mAllList
 * and opens the gallery at that photo.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.MePhoto;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.UrlHelper;

public class MePhotoItemView extends LinearLayout implements View.OnClickListener {
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;

    /**
     * Side length in pixels applied to every image slot, making each one a square.
     */
    private int itemWidth;

    /**
     * Row index in the list, which onClick needs to compute the overall photo index.
     */
    private int mPosition;

    private MePhoto mData;

    private boolean mCanEdit;

    public MePhotoItemView(Context context, int itemWidth, boolean canEdit) {
        super(context);
        this.itemWidth = itemWidth;
        mCanEdit = canEdit;

        init();

    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.me_photo_item, this);
        mImageView1 = (ImageView) findViewById(R.id.image1);

        // The layout params are changed before the first layout pass, so no requestLayout call is
        // needed here.
        mImageView1.getLayoutParams().width = itemWidth;
        mImageView1.getLayoutParams().height = itemWidth;
        mImageView1.setOnClickListener(this);

        mImageView2 = (ImageView) findViewById(R.id.image2);
        mImageView2.getLayoutParams().width = itemWidth;
        mImageView2.getLayoutParams().height = itemWidth;
        mImageView2.setOnClickListener(this);

        mImageView3 = (ImageView) findViewById(R.id.image3);
        mImageView3.getLayoutParams().width = itemWidth;
        mImageView3.getLayoutParams().height = itemWidth;
        mImageView3.setOnClickListener(this);

        mImageView4 = (ImageView) findViewById(R.id.image4);
        mImageView4.getLayoutParams().width = itemWidth;
        mImageView4.getLayoutParams().height = itemWidth;
        mImageView4.setOnClickListener(this);
    }

    /**
     * mPhotoList must contain at least one photo, because index 0 is read without a size check.
     */
    public void setData(int position, MePhoto data) {
        mPosition = position;
        mData = data;

        ImageLoaderHelper.displayListImage(
                UrlHelper.getListUserPhotoImageUrl(data.mPhotoList.get(0).mImageResourceName),
                mImageView1, null);

        // Slots two to four load only when the row has that many photos. A row of two loads image1
        // and image2.
        if (data.mPhotoList.size() > 1) {
            ImageLoaderHelper.displayListImage(
                    UrlHelper.getListUserPhotoImageUrl(data.mPhotoList.get(1).mImageResourceName),
                    mImageView2, null);
        }

        if (data.mPhotoList.size() > 2) {
            ImageLoaderHelper.displayListImage(
                    UrlHelper.getListUserPhotoImageUrl(data.mPhotoList.get(2).mImageResourceName),
                    mImageView3, null);
        }

        if (data.mPhotoList.size() > 3) {
            ImageLoaderHelper.displayListImage(
                    UrlHelper.getListUserPhotoImageUrl(data.mPhotoList.get(3).mImageResourceName),
                    mImageView4, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Falls back to slot 0 if the id matches none of the four images.
        int p = 0;

        if (v.getId() == R.id.image1) {
            p = 0;
        } else if (v.getId() == R.id.image2) {
            p = 1;
        } else if (v.getId() == R.id.image3) {
            p = 2;
        } else if (v.getId() == R.id.image4) {
            p = 3;
        }

        // Each row holds 4 photos
        int pos = mPosition * 4 + p;
        // Empty slots of the last page open nothing.
        if (pos >= mData.mAllList.size()) {
            return;
        }

        // Opens the gallery with the full list and index, for example row 2 and the third slot
        // give 2*4+2 = 10, and it forwards the edit flag given at construction.
        UserGalleryActivity.launch(getContext(), pos, mData.mAllList, mCanEdit);
    }

}
