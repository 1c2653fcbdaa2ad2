/*
 * Base for popup windows built from a layout resource. The constructor inflates the layout, sets
 * it as the content, and hands it to the subclass's setupViews. It then makes the root view
 * focusable so a Back key press closes the popup. showFullscreen sizes the window to the screen
 * and shows it at the top.
 */
package com.lannovo.alarm.ui.popwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.lannovo.alarm.util.DeviceUtil;

/**
 * PopupWindow 基础类
 */
public abstract class BasePopupWindow extends PopupWindow {
    private Context mContext;
    private View mRootView;

    public BasePopupWindow(Context context, int layoutResId) {
        // The superclass gets a bare View, which setContentView replaces below.
        super(new View(context));
        mContext = context;
        setTouchable(true);
        setFocusable(true);
        mRootView = LayoutInflater.from(context).inflate(layoutResId, null);
        setContentView(mRootView);
        // This runs inside this constructor, before subclass field initializers and constructor
        // bodies. Fields assigned here must not also have initializers, or those initializers
        // would overwrite them.
        setupViews(mRootView);
        mRootView.setFocusable(true);
        mRootView.setFocusableInTouchMode(true);
        mRootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key down dismisses the popup, and returning false lets the event carry
                // on to other handlers.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });
        // The root view takes focus so its key listener receives the Back key.
        mRootView.requestFocus();
    }

    protected abstract void setupViews(View rootView);

    protected Context getContext() {
        return mContext;
    }

    /**
     * 全屏方式显示
     */
    public void showFullscreen(View root) {
        setWidth(DeviceUtil.getScreenWidth(getContext()));
        setHeight(DeviceUtil.getScreenHeight(getContext()));
        showAtLocation(root, Gravity.TOP, 0, 0);
    }

}
