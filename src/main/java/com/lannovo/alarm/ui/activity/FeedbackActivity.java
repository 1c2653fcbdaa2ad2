/*
 * Lets the user type feedback and send it with a text button on the action bar. The form layout is
 * inflated straight into the root container of an empty single-pane layout, with no fragment, so
 * findViewById on the activity reaches its edit field. On send, empty text shows a toast and keeps
 * the screen open. Otherwise the text becomes a user reply on the FeedbackAgent's default
 * conversation, a success toast shows, and the activity closes.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.umeng.fb.FeedbackAgent;

/**
 * Feedback goes to the Umeng feedback conversation; the app has no feedback endpoint of its own.
 */
public class FeedbackActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);
        getLayoutInflater().inflate(R.layout.fragment_feedback,
                (ViewGroup) findViewById(R.id.root_container));
        getActivityHelper().setActionBarTitle(getString(R.string.setting_feedback));
        getActivityHelper().setActionBarBackButton(null);
        // Inflated without a parent so the view can be handed whole to the action bar's right
        // slot.
        TextView send = (TextView) getLayoutInflater().inflate(R.layout.include_actionbar_right_text_button, null);
        send.setText(R.string.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = StringUtil.strip(((EditText) findViewById(R.id.edit)).getText().toString());
                // Checked on the stripped text, so input that strip reduces to nothing is refused
                // like an empty field.
                if (StringUtil.isEmpty(text)) {
                    UIHelper.shortToast(FeedbackActivity.this, R.string.feedback_toast_empty);
                    return;
                }
                new FeedbackAgent(FeedbackActivity.this).getDefaultConversation().addUserReply(text);
                UIHelper.shortToast(FeedbackActivity.this, R.string.feedback_toast_success);
                finish();
            }
        });
        getActivityHelper().setActionBarRightLayout(send);
    }
}
