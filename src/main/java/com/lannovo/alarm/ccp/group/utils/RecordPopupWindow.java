/*
 * A popup whose content view and size are fixed at construction; the false argument is the
 * focusable flag.
 */
package com.lannovo.alarm.ccp.group.utils;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The popup shown while a voice message is recorded. It takes no focus, so the finger stays on the
 * record button.
 */
public class RecordPopupWindow extends PopupWindow {

    public RecordPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, false);
    }
}
