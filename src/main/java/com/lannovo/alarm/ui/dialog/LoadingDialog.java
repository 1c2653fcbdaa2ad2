/*
 * Shows a modal loading dialog with one message line, and falls back to a default string when no
 * message was given.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lannovo.alarm.R;

public class LoadingDialog extends Dialog {

    TextView mMessageTextView;
    private CharSequence mMessage;

    public LoadingDialog(Context context) {
        super(context, R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);

        // A null or empty message is replaced with the default loading text.
        if (TextUtils.isEmpty(mMessage)) {
            mMessage = getContext().getResources().getString(R.string.dialog_loading_message);
        }
        setupViews();
    }

    protected void setupViews() {
        mMessageTextView = (TextView) findViewById(R.id.dialog_message);
        mMessageTextView.setText(mMessage);
    }

    /**
     * The text is only pushed to the view in setupViews, so this method and the one below should
     * be called before the dialog is first shown.
     */
    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setMessage(int messageId) {
        mMessage = getContext().getResources().getText(messageId);
    }
}
