/*
 * Builds a bottom-anchored, full-window dialog whose vertical list of tappable text rows is
 * supplied at runtime. The constructor prepares the window, the container and two reusable layout
 * params. setData then turns parallel id and text arrays into rows inside that container.
 * setOnClickListener has to be called before setData, because each row takes the listener held at
 * the moment it is created.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DensityUtil;

/**
 * Rows are added straight to mLayout, so setData can run before or after the dialog is shown.
 */
public class BottomDialog extends Dialog {

    protected String[] mTips;
    protected int[] mIds;
    private LinearLayout mLayout;
    private android.widget.LinearLayout.LayoutParams mParams;
    private LinearLayout.LayoutParams mLineParams;
    private View.OnClickListener mOnClickListener;

    public BottomDialog(Context context) {
        super(context, R.style.Theme_Dialog);

        // The window fills the screen and the container's own bottom gravity keeps the rows pinned
        // to the bottom edge.
        WindowManager.LayoutParams wp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.BOTTOM);
        wp.width = WindowManager.LayoutParams.FILL_PARENT;
        wp.height = WindowManager.LayoutParams.FILL_PARENT;
        onWindowAttributesChanged(wp);
        setCanceledOnTouchOutside(true);
        mLayout = new LinearLayout(getContext());
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.BOTTOM);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
        mLayout.setPadding(0, 0, 0, padding);
        // Regular rows are the screen width minus 15dp; for example, a 1080 px screen at 3x
        // density gives 1080 - 45 = 1035 px.
        int width = context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(context, 15);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(width, getContext().getResources().getDimensionPixelSize(R.dimen.bottom_dialog_item_height));
        mParams = params;
        // Separators are 1dp tall and stretch across the container.
        params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getContext(), 1));
        mLineParams = params;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout, new ViewGroup.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Null or empty arrays are ignored and nothing is added. tips must have at least as many
     * entries as ids, because it is indexed by the ids loop. Separators follow only rows before
     * the second-to-last one, so the last row is set apart by its margin instead. For three items
     * the order is row0, line, row1, then row2 after a gap.
     */
    public void setData(int[] ids, String[] tips) {
        if (ids == null || tips == null) {
            return;
        }
        if (ids.length == 0 || tips.length == 0) {
            return;
        }

        mIds = ids;
        mTips = tips;
        for (int i = 0; i < mIds.length; i++) {
            TextView textView = new TextView(getContext());
            textView.setId(mIds[i]);
            textView.setText(mTips[i]);
            textView.setTextSize(16f);
            textView.setTextColor(getContext().getResources().getColor(R.color.bottom_dialog_txt_color));
            textView.setBackgroundResource(R.drawable.shape_bottom_dialog_item_bg);
            textView.setGravity(Gravity.CENTER);
            textView.setClickable(true);
            textView.setOnClickListener(mOnClickListener);
            if (i == mIds.length - 1) {
                // the last item is full width and separated from the others by a margin
                mParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.bottom_dialog_item_height));
                mParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
                mLayout.addView(textView, mParams);
            } else {
                // mParams is shared by every regular row, so its top margin is kept at zero for
                // them.
                mParams.topMargin = 0;
                mLayout.addView(textView, mParams);
                if (i < mIds.length - 2) {
                    View line = new View(getContext());
                    line.setBackgroundResource(R.color.list_line);
                    mLayout.addView(line, mLineParams);
                }
            }

        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

}
