/*
 * Home screen that builds a five-tab bar, with each tab running its own activity, and keeps the
 * tab icons and new-item markers in step with the selection. setupViews adds the tabs in a fixed
 * order, and getTabPosition and setCurrentTab hardcode that same order, so all three must change
 * together. onCreate picks the starting tab from the guide state or an intent extra, then
 * registers a local broadcast receiver that shows or hides a tab's new_tip view; onDestroy
 * unregisters it. mCurrentTab, written by setCurrentTab, lets the receiver skip tips for the tab
 * already selected.
 */
package com.lannovo.alarm.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;

import java.util.ArrayList;

public class MainActivity extends BaseTabActivity implements TabHost.OnTabChangeListener {

    public static final String TAB_ALARMS = "alarms";
    public static final String TAB_TA = "ta";
    public static final String TAB_ME = "me";
    public static final String TAB_RING = "ring";
    public static final String TAB_MESSAGE = "message";

    protected ArrayList<View> mTabViews;
    private NewTipBroadcastReceiver mNewTipReceiver;
    private int mCurrentTab;
    private long lastBackPressedTime;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * The tag should be one of the TAB_ constants; any other non-empty tag opens the message tab
     * through getTabPosition's fallback.
     */
    public static void launch(Context context, String tabTag) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("extra_tab", tabTag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupViews();
        // When GuideHelper reports the alarm guide, the alarms tab at position 2 is selected and
        // any extra_tab is ignored.
        if (GuideHelper.isGuide("guide_alarm")) {
            onTabChanged(TAB_ALARMS);
            mTabWidget.setCurrentTab(2);
            mTabWidget.getChildAt(2).performClick();
        } else {
            String tabTag = getIntent().getStringExtra("extra_tab");
			// With no extra, the ring tab at position 0, chosen in setupViews, stays selected.
			if (StringUtil.isNotEmpty(tabTag)) {
				int tabPosition = getTabPosition(tabTag);
				onTabChanged(tabTag);
				mTabWidget.setCurrentTab(tabPosition);
				mTabWidget.getChildAt(tabPosition).performClick();
			}
		}

        // Both actions arrive through LocalBroadcastManager, so only broadcasts sent within this
        // app reach the receiver; the registration is paired with the unregister in onDestroy.
        IntentFilter intentFilter = new IntentFilter(
                "cxwx.action.SHOW_NEW_TIP");
        intentFilter.addAction("cxwx.action.CANCEL_NEW_TIP");
        mNewTipReceiver = new NewTipBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mNewTipReceiver, intentFilter);
        MessageTipHelper.getInstance().initMessageUnreadNum();

        // If the account's sex value fails GlobalUtil.hasSex, the guide info screen is opened on
        // top of the home screen.
        if (!GlobalUtil.hasSex(Account.getInstance(this).getSex())) {
            GuideInfoActivity.launch(this);
        }
    }
    
    @Override
    protected void setupViews() {
        super.setupViews();
        // The list must exist before addTab runs, because each call appends its indicator view and
        // the view's index becomes the tab's position.
        mTabViews = new ArrayList<View>();
        addTab(TAB_RING, R.drawable.tab_home_ring_normal, new Intent(this, RingTopActivity.class));
        addTab(TAB_TA, R.drawable.tab_home_ta_normal, new Intent(this, TaActivity.class));
        addTab(TAB_ALARMS, R.drawable.tab_home_alarms_normal, new Intent(this, AlarmListActivity.class));
        addTab(TAB_ME, R.drawable.tab_home_me_normal, new Intent(this, MeActivity.class));
        addTab(TAB_MESSAGE, R.drawable.tab_home_message_normal, new Intent(this, MessageActivity.class));
        // The listener is attached only after all five tabs exist; setCurrentTab(0) then shows the
        // ring icon as checked.
        getTabHost().setOnTabChangedListener(this);
        setCurrentTab(0);
    }

    @SuppressWarnings("deprecation")
	private void addTab(String tab, int imgId, Intent intent) {
        // The tab widget is passed only to supply layout parameters; the view is not attached
        // here, and the TabHost takes it as the indicator.
        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.tabbar_home_indicator, getTabWidget(), false);
        relativeLayout.setTag(tab);
        // Weight 1.0 on every indicator splits the bar width evenly among the five tabs.
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.tab);
        imageView.setImageResource(imgId);
        mTabViews.add(relativeLayout);
        TabHost.TabSpec tabSpec = getTabHost().newTabSpec(tab);
        tabSpec.setIndicator(relativeLayout);
        tabSpec.setContent(intent);
        getTabHost().addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = getTabPosition(tabId);
        setCurrentTab(position);
    }

    // Unknown tags fall back to the message tab.
    private int getTabPosition(String tabId) {
        int position;
        if (tabId.equals(TAB_RING))
            position = 0;
        else if (tabId.equals(TAB_TA))
            position = 1;
        else if (tabId.equals(TAB_ALARMS))
            position = 2;
        else if (tabId.equals(TAB_ME))
            position = 3;
        else
            position = 4;
        return position;
    }

    /**
     * position must be 0 to 4, because mTabViews.get throws for anything else. All five icons are
     * reset to their normal image first, so only the selected tab shows a checked image.
     */
    private void setCurrentTab(int position) {
        mCurrentTab = position;
        ((ImageView) mTabViews.get(0).findViewById(R.id.tab)).setImageResource(R.drawable.tab_home_ring_normal);
        ((ImageView) mTabViews.get(1).findViewById(R.id.tab)).setImageResource(R.drawable.tab_home_ta_normal);
        ((ImageView) mTabViews.get(2).findViewById(R.id.tab)).setImageResource(R.drawable.tab_home_alarms_normal);
        ((ImageView) mTabViews.get(3).findViewById(R.id.tab)).setImageResource(R.drawable.tab_home_me_normal);
        ((ImageView) mTabViews.get(4).findViewById(R.id.tab)).setImageResource(R.drawable.tab_home_message_normal);

        ImageView imageView = (ImageView) mTabViews.get(position).findViewById(
                R.id.tab);
        if (position == 0) {
            imageView.setImageResource(R.drawable.tab_home_ring_checked);
        } else if (position == 1) {
            imageView.setImageResource(R.drawable.tab_home_ta_checked);
        } else if (position == 2) {
            imageView.setImageResource(R.drawable.tab_home_alarms_checked);
        } else if (position == 3) {
            imageView.setImageResource(R.drawable.tab_home_me_checked);
        } else if (position == 4) {
            imageView.setImageResource(R.drawable.tab_home_message_checked);
        }
    }

    @Override
    public void onBackPressed() {
        // Exiting takes two presses within 3000 ms. For example, a press at t=10000 stores the
        // time and shows a toast. A second press at t=12000 (2000 ms later) exits, but one at
        // t=14000 (4000 ms later) only shows the toast again and restarts the window.
        if (lastBackPressedTime == 0
                || (System.currentTimeMillis() - lastBackPressedTime) > 3000L) {
            lastBackPressedTime = System.currentTimeMillis();
            UIHelper.shortToast(this, R.string.toast_exit_press_back_again);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (mNewTipReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mNewTipReceiver);
        }
        super.onDestroy();
    }

    private void showNewTip(int tabPos) {
        // The null check covers an indicator layout that has no new_tip view.
        View v = mTabViews.get(tabPos).findViewById(R.id.new_tip);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hidNewTip(int tabPos) {
        View v = mTabViews.get(tabPos).findViewById(R.id.new_tip);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    class NewTipBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a non-empty extra_id tag are ignored; an unknown tag maps to the
            // message tab.
            if (intent == null || !intent.hasExtra("extra_id")) {
                return;
            }

            String tabTag = intent.getStringExtra("extra_id");
            if (TextUtils.isEmpty(tabTag)) {
                return;
            }

            int tabPos = getTabPosition(tabTag);
            String action = intent.getAction();
            // A show request for the tab already selected is dropped, and a cancel that carries
            // extra_type is ignored, so that cancel leaves the tip visible.
            if (tabPos != mCurrentTab
                    && "cxwx.action.SHOW_NEW_TIP".equals(action)) {
                showNewTip(tabPos);
            } else if ("cxwx.action.CANCEL_NEW_TIP".equals(action)
                    && !intent.hasExtra("extra_type")) {
                hidNewTip(tabPos);
            }
        }
    }
}
