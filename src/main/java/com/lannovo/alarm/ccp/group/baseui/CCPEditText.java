/*
 * A text field that inserts classical emoji codes at the cursor as image spans. It also keeps the
 * input connection the keyboard last opened, so an emoji panel's delete key can send key events
 * through it. When no keyboard has connected yet, getInputConnection builds a fallback connection
 * that dispatches keys straight into this view.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * An EditText that inserts classical emoji codes as images, and hands out its input connection
 * for the emoji panel's delete key.
 */
public class CCPEditText extends EditText {

    private InputConnection mInputConnection;

    public CCPEditText(Context context) {
        super(context);
    }

    public CCPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Kept so that getInputConnection can return the keyboard's own connection once one
        // exists.
        mInputConnection = super.onCreateInputConnection(outAttrs);
        return mInputConnection;
    }

    /** Inserts the code at the cursor. */
    public void setEmojiText(String code) {
        // getSelectionStart is -1 when the field has no selection, and clamping to 0 then inserts
        // at the start of the text.
        int start = Math.max(getSelectionStart(), 0);
        getText().insert(start, CCPTextView.emojify(getContext(), code, getTextSize()));
    }

    /** The keyboard's connection, or one that sends keys to this view when no keyboard is up. */
    public InputConnection getInputConnection() {
        if (mInputConnection == null) {
            // The fallback is created once and cached. A later onCreateInputConnection replaces it
            // with the keyboard's connection.
            mInputConnection = new BaseInputConnection(this, true) {
                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    return dispatchKeyEvent(event);
                }
            };
        }
        return mInputConnection;
    }
}
