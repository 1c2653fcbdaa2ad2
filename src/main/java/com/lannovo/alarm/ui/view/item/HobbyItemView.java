/*
 * One selectable hobby label in a list. Every row shares a single checked-name set owned with its
 * adapter. A tap toggles the row's name in that set and asks the adapter to rebind, and setData
 * then draws the check mark and background from set membership.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.util.UIHelper;

import java.util.Set;

public class HobbyItemView extends FrameLayout {
    private TextView mTextView;
    private Set<String> mCheckedSet;
    private String mData;
    private BaseAdapter mAdapter;

    /**
     * The set is used directly, not copied, so all rows and the adapter see each change.
     */
    public HobbyItemView(Context context, Set<String> checkedSet, BaseAdapter adapter) {
        super(context);
        mCheckedSet = checkedSet;
        mAdapter = adapter;

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.hobby_item, this);
        mTextView = (TextView) findViewById(R.id.text);

        mTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchecking is always allowed; checking is refused once the set is full.
                if (mCheckedSet.contains(mData)) {
                    mCheckedSet.remove(mData);
                } else {
                    // At most 5 hobbies may be selected
                    if (mCheckedSet.size() >= 5) {
                        UIHelper.shortToast(getContext(), R.string.select_hobby_toast_too_max);
                        return;
                    }
                    mCheckedSet.add(mData);
                }

                // Rows redraw only through setData, so the adapter must rebind for the new state
                // to show.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setData(int position, String data) {
        mData = data;
        mTextView.setText(data);

        // State comes from the set, not from the view, so a recycled row shows the right state for
        // its new name.
        if (mCheckedSet.contains(data)) {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hobby_checked, 0);
            mTextView.setBackgroundColor(getResources().getColor(R.color.hobby_item_checked_bg));
        } else {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mTextView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }
}
