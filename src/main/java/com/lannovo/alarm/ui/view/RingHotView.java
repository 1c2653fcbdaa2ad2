/*
 * Presents ring tag buttons that each open RingTagActivity for a fixed tag name, plus an
 * expandable bottom row. The more button first reveals the bottom row and swaps its own icon.
 * Pressed again while the row is expanded, it opens the "运动" tag instead. The collapse button
 * hides the row and restores the icon. The "TA" tag asks the hosting fragment to start login when
 * no account is signed in.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.activity.RingTagActivity;
import com.lannovo.alarm.ui.fragment.BaseFragment;

public class RingHotView extends FrameLayout implements View.OnClickListener {

    /**
     * The hosting fragment, used only to start login from the "TA" button.
     */
    private BaseFragment mFragment;

    private View mBottomView;
    private ImageView mMoreImageView;
    /**
     * True while the bottom row is expanded, and it switches the more button between expanding the
     * row and launching its own tag.
     */
    private boolean mShowMore;

    public RingHotView(Context context, BaseFragment fragment) {
        super(context);
        mFragment = fragment;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_ring_hot, this);
        mBottomView = findViewById(R.id.bottom_layout);
        mMoreImageView = (ImageView) findViewById(R.id.ring_hot_more_image);
        // The ten tag buttons share this view's onClick, while the more and collapse buttons get
        // their own listeners.
        findViewById(R.id.ring_hot_ta_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_hot_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_new_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_jingdian_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_shenbian_btn).setOnClickListener(this);

        findViewById(R.id.ring_hot_wakeup_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_water_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_kaihui_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_sleep_btn).setOnClickListener(this);
        findViewById(R.id.ring_hot_eat_btn).setOnClickListener(this);

        findViewById(R.id.ring_hot_shouqi_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowMore = false;
                mMoreImageView.setImageResource(R.drawable.btn_ring_hot_more);
                mBottomView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.ring_hot_more_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShowMore) {
                    RingTagActivity.launch(getContext(), "运动");
                } else {
                    mShowMore = true;
                    mMoreImageView.setImageResource(R.drawable.btn_ring_hot_yundong);
                    mBottomView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        String tagName = null;
        switch (v.getId()) {
            case R.id.ring_hot_ta_btn:
                // Without a login, the tag screen is not opened at all: the method returns after
                // asking the fragment to log in.
                if (!Account.getInstance(getContext()).isLogin()) {
                    mFragment.startLogin();
                    return;
                }
                tagName = "TA";
                break;
            case R.id.ring_hot_hot_btn:
                tagName = "热门";
                break;
            case R.id.ring_hot_new_btn:
                tagName = "最新";
                break;
            case R.id.ring_hot_jingdian_btn:
                tagName = "经典";
                break;
            case R.id.ring_hot_shenbian_btn:
                tagName = "身边";
                break;
            case R.id.ring_hot_wakeup_btn:
                tagName = "起床";
                break;
            case R.id.ring_hot_water_btn:
                tagName = "喝水";
                break;
            case R.id.ring_hot_kaihui_btn:
                tagName = "开会";
                break;
            case R.id.ring_hot_sleep_btn:
                tagName = "睡觉";
                break;
            case R.id.ring_hot_eat_btn:
                tagName = "吃饭";
                break;
        }

        // An id not listed above leaves tagName null, so no screen opens.
        if (tagName != null) {
            RingTagActivity.launch(getContext(), tagName);
        }
    }

}
