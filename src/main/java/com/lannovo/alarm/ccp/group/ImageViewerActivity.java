/*
 * Shows a full-screen, swipeable pager of image files given by path. launch copies the paths into
 * a static list that the adapter reads, then starts the activity, passing a start index only when
 * it is in range. onCreate restores the list from saved state when there is one and opens on the
 * passed index, or on the last image by default. Tapping any page closes the viewer, and a path
 * that is empty or not an existing regular file shows a default picture instead.
 */
package com.lannovo.alarm.ccp.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.baseui.CustomGifView;
import com.lannovo.alarm.ui.activity.CCPBaseActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageViewerActivity extends CCPBaseActivity {
    /**
     * Shared by launch, the adapter and the lifecycle methods, so the pager always shows whatever
     * this list holds at that moment.
     */
    protected static ArrayList<String> mMsgs;

    public static void launch(Context context, ArrayList<String> msgs, int currPosition) {
        if (msgs != null) {
            if (mMsgs == null) {
                mMsgs = new ArrayList<String>();
            } else {
                mMsgs.clear();
            }
            mMsgs.addAll(msgs);
            Intent intent = new Intent(context, ImageViewerActivity.class);
            // An out-of-range index is left out, so onCreate falls back to the last image. For
            // example, with 3 paths and position 5 the pager opens at index 2.
            if (currPosition >= 0 && currPosition < mMsgs.size()) {
                intent.putExtra("ccp_curr_position", currPosition);
            }
            context.startActivity(intent);
        }
    }

    private ViewPager mImagePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mMsgs = savedInstanceState.getStringArrayList("ccp_msgs");
        }
        setContentView(R.layout.ccp_layout_image_viewer);
        mImagePager = (ViewPager) findViewById(R.id.ccp_chat_image_view_pager);
        mImagePager.setAdapter(new ImageViewerAdapter());
        // mMsgs must be non-null here, set either by launch or by the saved state.
        int index = getIntent().getIntExtra("ccp_curr_position", mMsgs.size() - 1);
        mImagePager.setCurrentItem(index, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A copy, since onDestroy empties the shared list before a recreated viewer reads it.
        outState.putStringArrayList("ccp_msgs", new ArrayList<String>(mMsgs));
    }

    @Override
    protected void onDestroy() {
        // Empties the shared list so it does not keep paths after the viewer closes; a recreated
        // viewer takes its saved copy.
        if (mMsgs != null) {
            mMsgs.clear();
        }
        super.onDestroy();
    }

    class ImageViewerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mMsgs != null ? mMsgs.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop and rebuild every page when the data set changes,
            // instead of keeping stale views.
            return POSITION_NONE;
        }

        private String getItem(int position) {
            // Returns null for any position outside the list.
            return position >= 0 && position < getCount() ? mMsgs.get(position) : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            String path = getItem(position);
            final CustomGifView imageView = new CustomGifView(ImageViewerActivity.this);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            File img = new File(path);
            // A missing or non-file path shows the default drawable centred without scaling;
            // release runs before the resource is set.
            if (TextUtils.isEmpty(path) || !img.exists() || !img.isFile()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.release();
                imageView.setImageResource(R.drawable.ccp_chat_default_img_orig);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImagePath(path, 0, false);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only views are removed, since instantiateItem always returns the page view itself as
            // the key.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

}
