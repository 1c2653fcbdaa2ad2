/*
 * Shows one entry of a repeat-day picker and toggles that entry in a selection set shared by every
 * entry built with the same set; each click edits the set and then notifies the adapter so the
 * rows redraw their check marks from it.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.adapter.BaseAdapter;

import java.util.Set;

public class AlarmWeekRepeatItemView extends FrameLayout {

    private TextView mTextView;

    /**
     * Held by reference, so the selection lives in the caller's set rather than in this view.
     */
    private Set<String> mCheckedSet;

    private BaseAdapter mAdapter;

    private int mPosition;
    private String mData;

    public AlarmWeekRepeatItemView(Context context, Set<String> checkedSet,
                                   BaseAdapter adapter) {
        super(context);
        mCheckedSet = checkedSet;
        mAdapter = adapter;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.alarm_week_repeat_item, this);
        mTextView = (TextView) findViewById(R.id.text);
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 replaces the whole selection, while any other entry first drops the
                // fixed label string; e.g. {A, B}, then clicking position 0 with data X, leaves
                // {X}.
                if (mCheckedSet.contains(mData)) {
                    mCheckedSet.remove(mData);
                } else {
                    if (mPosition == 0) {
                        mCheckedSet.clear();
                    } else {
                        mCheckedSet.remove("不重复");
                    }
                    mCheckedSet.add(mData);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Must run before any click, since the listener reads mPosition and mData.
     */
    public void setData(int position, String data) {
        mPosition = position;
        mData = data;
        mTextView.setText(data);
        if (mCheckedSet.contains(data)) {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hobby_checked, 0);
        } else {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
