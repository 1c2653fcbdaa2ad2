/*
 * Shows a full-screen, non-dismissable animated emoji with an optional send button. Its content
 * view is set in the constructor, so the gif view and button exist right away. The builder-style
 * setters return the dialog for chaining.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.baseui.MagicEmojiGifView;

public class MagicEmojiDialog extends Dialog {

    private MagicEmojiGifView mGifView;
    private Button mSend;

    public MagicEmojiDialog(Context context) {
        super(context, R.style.Theme_Dialog_MagicEmoji);
        WindowManager.LayoutParams wp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.CENTER);
        wp.width = WindowManager.LayoutParams.FILL_PARENT;
        wp.height = WindowManager.LayoutParams.FILL_PARENT;
        onWindowAttributesChanged(wp);
        // Touches outside do not close it; it closes on an explicit dismiss or, in one-shot mode,
        // when the animation ends.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_magic_emoji);
        mGifView = (MagicEmojiGifView) findViewById(R.id.magic_emoji);
        mSend = (Button) findViewById(R.id.send_btn);
    }

    /**
     * oneShoot is passed to the gif view, and when it is true the dialog also dismisses itself
     * when the gif reports its end.
     */
    public MagicEmojiDialog(Context context, boolean oneShoot) {
        this(context);
        mGifView.setOneShoot(oneShoot);
        if (oneShoot) {
            // close the dialog once the animation has played
            mGifView.setOnGifListener(new MagicEmojiGifView.onGifListener() {
                @Override
                public void onGifEnd() {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The gif resource is handed straight to the view, and the call is skipped if the view is
     * missing from the layout.
     */
    public MagicEmojiDialog setEmojiResource(int resId) {
        if (mGifView != null) {
            mGifView.setGifImageResource(resId);
        }
        return this;
    }

    public MagicEmojiDialog setOnSendClickListener(View.OnClickListener listener) {
        if (mSend != null) {
            mSend.setOnClickListener(listener);
        }
        return this;
    }

    public MagicEmojiDialog hideSendBtn() {
        if (mSend != null) {
            mSend.setVisibility(View.GONE);
        }
        return this;
    }

    public MagicEmojiDialog showSendBtn() {
        if (mSend != null) {
            mSend.setVisibility(View.VISIBLE);
        }
        return this;
    }

}
