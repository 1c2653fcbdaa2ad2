/*
 * A TextView that renders classical emoji codes as inline images. emojify is shared with
 * CCPEditText, so typed text and shown text get the same spans. It scans the text once for each
 * code that EmotionUtil knows and wraps every match in an ImageSpan sized to the font.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannovo.alarm.ccp.group.utils.EmotionUtil;

/**
 * A TextView that shows classical emoji codes as their images.
 */
public class CCPTextView extends TextView {

    public CCPTextView(Context context) {
        super(context);
    }

    public CCPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiText(String text) {
        // A null text is shown as empty.
        setText(emojify(getContext(), text == null ? "" : text, getTextSize()));
    }

    /** Every classical code in text becomes an image span of the text's size. */
    static SpannableString emojify(Context context, String text, float size) {
        SpannableString ss = new SpannableString(text);
        EmotionUtil util = EmotionUtil.getInstace();
        for (String code : util.getCodes()) {
            // Each search resumes after the end of the last match, so a code "[a]" in "[a][a]"
            // gets spans 0 to 3 and 3 to 6.
            for (int i = text.indexOf(code); i >= 0; i = text.indexOf(code, i + code.length())) {
                Drawable d = context.getResources().getDrawable(util.getDrawableId(code));
                // Icons are 1.3 times the text size, rounded: 30px text gives 39x39 bounds.
                d.setBounds(0, 0, Math.round(size * 1.3f), Math.round(size * 1.3f));
                ss.setSpan(new ImageSpan(d, code), i, i + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }
}
