package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;

/**
 * The message tab: entries to the comments inbox and the notices. Showing it clears the tab's
 * new-message tip.
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.include_list_for_msg);
        getActivityHelper().setActionBarTitle(getString(R.string.message));
        ViewGroup entries = (ViewGroup) findViewById(R.id.root_container);
        addEntry(entries, R.drawable.msg_icon_comments, R.string.comment, CommentsActivity.class);
        addEntry(entries, R.drawable.msg_icon_info, R.string.notice, NoticeActivity.class);
    }

    private void addEntry(ViewGroup parent, int icon, int title, final Class<?> target) {
        View item = getLayoutInflater().inflate(R.layout.msg_home_item, parent, false);
        ((ImageView) item.findViewById(R.id.ccp_user_avatar)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.ccp_user_name)).setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), target));
            }
        });
        parent.addView(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cxwx.action.CANCEL_NEW_TIP")
                .putExtra("extra_id", MainActivity.TAB_MESSAGE));
    }
}
