/*
 * Shows a small top-right popup offering two actions on a gallery photo: set it as the head image
 * or delete it. Each button calls the matching method on the listener, if one is set, and then
 * closes the dialog.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DensityUtil;

public class UserGalleryEditDialog extends Dialog {

    public UserGalleryEditDialog.OnClickListener mListener;

    public UserGalleryEditDialog(Context context) {
        super(context, R.style.Theme_Dialog_Popup);

        WindowManager.LayoutParams wp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);
        // The popup sits under the action bar, overlapping it by 5dp.
        wp.y = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height) - DensityUtil.dip2px(context, 5);
        onWindowAttributesChanged(wp);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_gallery_edit);

        findViewById(R.id.set_head_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes whether or not a listener is set.
                if (mListener != null) {
                    mListener.onSetHeadClick();
                }
                dismiss();
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onDeleteClick();
                }
                dismiss();
            }
        });
    }

    public void setOnClickListener(UserGalleryEditDialog.OnClickListener l) {
        mListener = l;
    }

    /**
     * Callback for the two menu actions; each method is invoked once per click, right before the
     * dialog is dismissed.
     */
    public interface OnClickListener {
        void onSetHeadClick();

        void onDeleteClick();
    }
}
