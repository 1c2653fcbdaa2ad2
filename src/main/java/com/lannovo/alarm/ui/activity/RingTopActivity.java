/*
 * Shows the most popular rings in a single fragment pane, with action bar buttons for a sex filter
 * and for opening RingRecordActivity. A filter change flows from SexFilterDialog's listener to
 * three places: the stored "sex_filter" preference, the filter icon and RingTopFragment.changeSex.
 * On creation, the stored value seeds the dialog and icon; if none is stored, the opposite of the
 * account's sex is used. Tapping the title six times opens a dialog that shows the user id and
 * lets the debug server host be replaced. Each resume may launch the ring guide, depending on two
 * guide flags.
 */
package com.lannovo.alarm.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.dialog.SexFilterDialog;
import com.lannovo.alarm.ui.fragment.RingTopFragment;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.ResourceUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;

/**
 * 彩铃最火Activity。
 */
public class RingTopActivity extends BaseSinglePaneActivity {

    /**
     * Counts title taps for the host dialog. It is reset only when the dialog opens, never by
     * elapsed time, so the six taps need not come in quick succession.
     */
    private int mClickCount;

    private ImageView mFilterSexImageView;
    /**
     * Badge shown next to the filter icon when GuideHelper reports the "gude_sex" guide. It is
     * hidden on the first filter change made while it is visible.
     */
    private ImageView mFilterSexAlertImageView;

    /**
     * Set by onCreatePane. The filter listener checks it for null before forwarding the new sex to
     * it.
     */
    private RingTopFragment mFragment;

    private SexFilterDialog mSexFilterDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(ResourceUtil.getString(this, R.string.app_name));

        final View leftViews = getLayoutInflater().inflate(R.layout.include_ring_actionbar_left_buttons, null);
        getActivityHelper().setActionBarLeftLayout(leftViews);

        mFilterSexImageView = (ImageView) leftViews.findViewById(R.id.sex_filter_image);
        mFilterSexAlertImageView = (ImageView) leftViews.findViewById(R.id.sex_filter_alert_image);

        final View rightView = getLayoutInflater().inflate(R.layout.include_ring_actionbar_right_buttons, null);
        getActivityHelper().setActionBarRightLayout(rightView);

        mFilterSexImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // mSexFilterDialog is assigned later in this onCreate. Clicks are only delivered
                // after onCreate returns, so it is set by the time this runs.
                mSexFilterDialog.show();
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingRecordActivity.launch(v.getContext());
            }
        });

        // 初始化性别筛选
        mSexFilterDialog = new SexFilterDialog(this);
        mSexFilterDialog.setOnFilterChangeListener(new SexFilterDialog.OnFilterChangeListener() {
            @Override
            public void onChange(final boolean girlChecked) {
                // 根据选择的性别切换图标
                if (girlChecked) {
                    mFilterSexImageView.setImageResource(R.drawable.actionbar_btn_girl);
                    // Storing "F" or "M" here means the next onCreate restores this choice instead
                    // of deriving one from the account.
                    PreferenceManager.getInstance(RingTopActivity.this).putSharedString(
                            "sex_filter", "F");
                    if (mFragment != null) mFragment.changeSex("F");
                } else {
                    mFilterSexImageView.setImageResource(R.drawable.actionbar_btn_boy);
                    PreferenceManager.getInstance(RingTopActivity.this).putSharedString(
                            "sex_filter", "M");
                    if (mFragment != null) mFragment.changeSex("M");
                }
                // Only the first change made while the badge is visible hides it and writes the
                // "gude_sex" flag. Later changes skip this block.
                if (mFilterSexAlertImageView.getVisibility() == View.VISIBLE) {
                    mFilterSexAlertImageView.setVisibility(View.GONE);
                    GuideHelper.setGuide("gude_sex", true);
                }

            }
        });
        // Example: with no stored value, an account sex of "M" gives "F". An account sex of "F",
        // an empty value or anything else gives "M".
        String sex = PreferenceManager.getInstance(this).getSharedString("sex_filter", null);
        // 第一次进入时根据用户设置的性别改成另外一个性别
        if (StringUtil.isEmpty(sex)) {
            sex = StringUtil.equals(Account.getInstance(this).getSex(), "M") ? "F" : "M";
        }
        // Any value other than "F", including an unexpected stored string, takes the boy branch
        // with the girl option unchecked.
        if (StringUtil.equals(sex, "F")) {
            mSexFilterDialog.setCheckedGirl(true);
            mFilterSexImageView.setImageResource(R.drawable.actionbar_btn_girl);
        } else {
            mSexFilterDialog.setCheckedGirl(false);
            mFilterSexImageView.setImageResource(R.drawable.actionbar_btn_boy);
        }

        // 需要性别筛选引导时显示提示
        if (GuideHelper.isGuide("gude_sex")) {
            mFilterSexAlertImageView.setVisibility(View.VISIBLE);
        }

        // 连续点击标题，输入主机地址调试
        getActivityHelper().getActionBarTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Taps 1 to 5 only count. On the sixth tap the count is 6, which is greater than
                // 5, so the dialog opens and the count goes back to 0.
                mClickCount++;
                if (mClickCount > 5) {
                    mClickCount = 0;
                    final LinearLayout ll = new LinearLayout(v.getContext());
                    ll.setBackgroundColor(Color.BLACK);
                    ll.setOrientation(LinearLayout.VERTICAL);

                    final TextView textView = new TextView(v.getContext());
                    textView.setTextColor(Color.WHITE);
                    textView.setText("userId=" + Account.getInstance(v.getContext()).getUid());
                    ll.addView(textView);

                    final EditText editText = new EditText(v.getContext());
                    // Prefills the field with the debug host once one has been set, otherwise with
                    // BASE_HOST.
                    if (StringUtil.isEmpty(Constants.Url.BASE_DEBUG_HOST)) {
                        editText.setText(Constants.Url.BASE_HOST);
                    } else {
                        editText.setText(Constants.Url.BASE_DEBUG_HOST);
                    }
                    ll.addView(editText);
                    new AlertDialog.Builder(v.getContext()).setView(ll)
                            .setNegativeButton("取消", null)
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = editText.getText().toString();
                                    // Empty input leaves BASE_DEBUG_HOST unchanged. Otherwise the
                                    // stripped text is written to that static field, while the
                                    // toast shows the raw input.
                                    if (StringUtil.isNotEmpty(text)) {
                                        Constants.Url.BASE_DEBUG_HOST = StringUtil.strip(text);
                                        UIHelper.shortToast(getApplicationContext(), "服务器地址已更改为：" + text);
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so GuideRingActivity opens each time this screen returns to the
        // foreground while the flags report false for "guide_alarm" and true for "guide_ring".
        if (!GuideHelper.isGuide("guide_alarm") && GuideHelper.isGuide("guide_ring")) {
            GuideRingActivity.launch(this);
        }
    }

    @Override
    protected Fragment onCreatePane() {
        // Kept so the sex filter listener can pass changes to the fragment.
        mFragment = new RingTopFragment();
        return mFragment;
    }
}
