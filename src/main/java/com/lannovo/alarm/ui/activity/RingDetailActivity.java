/*
 * Shows one ring in RingDetailFragment and puts a delete or report button on the action bar. mRing
 * is filled from extra_data at creation, and only then is the button set up there. setRing and
 * setRightButton are public for the launch by id; setRing must come first because setRightButton
 * reads mRing. Delete is handed to the fragment, while report sends a request through CacheManager
 * and toasts at once.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.RingDetailFragment;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;

/**
 * 彩铃详情Activity。The ring comes in whole (extra_data, extra_ext) or by id (extra_id,
 * resource_type); the intent extras become the fragment's arguments.
 */
public class RingDetailActivity extends BaseSinglePaneActivity {

    private RingDetailFragment mFragment;
    /**
     * The ring shown: null after a launch by id until setRing is called, and read by the button
     * and by the report request.
     */
    private Ring mRing;

    public static void launch(Context context, Ring ring, Ext ext) {
        Intent intent = new Intent(context, RingDetailActivity.class);
        intent.putExtra("extra_data", ring);
        intent.putExtra("extra_ext", ext);
        context.startActivity(intent);
    }

    /**
     * Puts only the id and resource type, so mRing starts null on this path.
     */
    public static void launch(Context context, String ringId, String resourceType) {
        Intent intent = new Intent(context, RingDetailActivity.class);
        intent.putExtra("extra_id", ringId);
        intent.putExtra("resource_type", resourceType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarBackButton(null);
        // A ring fetched by id gets its button once the fragment has loaded it.
        mRing = (Ring) getIntent().getSerializableExtra("extra_data");
        if (mRing != null) {
            setRightButton();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new RingDetailFragment();
        return mFragment;
    }

    public void setRing(Ring ring) {
        mRing = ring;
    }

    /**
     * The owner may delete the ring; anyone else may report it.
     */
    public void setRightButton() {
        TextView button = (TextView) getLayoutInflater().inflate(
                R.layout.include_actionbar_right_text_button, null);
        // A ring whose mUserId equals the account uid gets delete; every other ring gets report.
        if (StringUtil.equals(mRing.mUserId, Account.getInstance(this).getUid())) {
            button.setText(R.string.btn_delete);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.deleteRing();
                }
            });
        } else {
            button.setText(R.string.btn_report);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog();
                }
            });
        }
        getActivityHelper().setActionBarRightLayout(button);
    }

    private void showReportDialog() {
        // Index-aligned with the first three dialog items; the fourth item, cancel, has index 3,
        // fails which < types.length and sends nothing.
        final String[] types = {"色情", "广告", "政治"};
        Dialog dialog = DialogHelper.getDialog(this, null, new String[]{
                "举报涉及色情", "举报为广告", "举报涉及政治", "取消"
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < types.length) {
                    // Request id 0 with a null listener, so the answer is never observed; the
                    // success toast shows as soon as the request is registered, not when the
                    // server replies.
                    CacheManager.getInstance(RingDetailActivity.this).register(0,
                            ApiRequest.getReportRequest(mRing.mRingId, "subject", types[which]), null);
                    UIHelper.shortToast(RingDetailActivity.this, R.string.toast_report_success);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back behaviour, which finishes the activity, only when the
        // fragment does not handle back.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
