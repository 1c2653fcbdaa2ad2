/*
 * Shows a user's photos in a swipeable pager and offers public actions to delete the current photo
 * or make it the account's head image. The photo list, position and changed flag arrive as
 * fragment arguments and are written back into those same arguments on save, so a recreated
 * instance resumes where this one stopped. Each page selection updates the activity title with a
 * 1-based index and the list size. Closing after any change broadcasts the remaining list locally
 * under the photo-change action before the activity finishes.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.ui.adapter.UserGalleryAdapter;
import com.lannovo.alarm.ui.view.HackyViewPager;
import com.lannovo.alarm.util.DeviceUtil;

import java.io.Serializable;
import java.util.List;

public class UserGalleryFragment extends BaseFragment {

    private HackyViewPager mViewPager;
    private List<UserPhoto> mPhotoList;
    private UserGalleryAdapter mAdapter;
    private int mCurrentPosition;
    /**
     * Set by any deletion or head change; close() broadcasts the list only when it is true.
     */
    private boolean mChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChanged = getArguments().getBoolean("state_changed");

        mCurrentPosition = getArguments().getInt("extra_position");
        mPhotoList = (List<UserPhoto>) getArguments().getSerializable("extra_data");
        // setTitle reads the list size, so it is called only when there is at least one photo.
        if (mPhotoList != null && mPhotoList.size() != 0) {
            setTitle();
        }
    }

    /**
     * The activity makes a new pane on recreation and hands it these arguments, so that one goes
     * on with the photos left, the current position and the changed flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getArguments().putSerializable("extra_data", (Serializable) mPhotoList);
        getArguments().putInt("extra_position", mCurrentPosition);
        getArguments().putBoolean("state_changed", mChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_gallery, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mViewPager = (HackyViewPager) rootView.findViewById(R.id.gallery);
        // The margin is 15 dp converted to pixels: at density 2.0 the pages sit 30 px apart.
        mViewPager.setPageMargin((int) (15 * DeviceUtil.getScreenDensity(getActivity())));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                mCurrentPosition = pos;
                setTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mAdapter = new UserGalleryAdapter(getActivity());
        mAdapter.setImageList(mPhotoList);
        mViewPager.setAdapter(mAdapter);
        // Jumps to the saved page without animation, so the pager opens directly on the chosen
        // photo.
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }

    private void setTitle() {
        UserGalleryActivity activity = (UserGalleryActivity) getActivity();
        if (activity != null) {
            // The position is 0-based, so the third of five photos passes 3 and 5.
            activity.setTitle(mCurrentPosition + 1, mPhotoList.size());
        }
    }

    public UserPhoto getCurrentUserPhoto() {
        return mPhotoList.get(mCurrentPosition);
    }

    /**
     * Marks the gallery changed, so close() will also broadcast the photo list.
     */
    public void setCurrentSetHead() {
        mChanged = true;
        getAccount().setHeadImageResourceName(getCurrentUserPhoto().mImageResourceName);
        
        Intent intent = new Intent("cxwx.action.USER_INFO_CHANGE");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void deleteCurrentPhoto() {
        mChanged = true;
        mPhotoList.remove(mCurrentPosition);
        if (mPhotoList.size() == 0) {
            // Deleting the only photo closes the gallery, which broadcasts the now empty list.
            close();
        } else {
            // Removing the last item leaves the position past the end. For example, deleting index
            // 2 of three photos leaves two, and the position is clamped to 1.
            if (mCurrentPosition >= mPhotoList.size()) {
                mCurrentPosition = mPhotoList.size() - 1;
            }
            mAdapter.notifyDataSetChanged();
            setTitle();
        }
    }

    public void close() {
        if (mChanged) {
            Intent intent = new Intent("cxwx.action.USER_PHOTO_CHANGE");
            intent.putExtra("data", (Serializable) mPhotoList);
            getLocalBroadcastManager().sendBroadcast(intent);
        }
        getActivity().finish();
    }
}
