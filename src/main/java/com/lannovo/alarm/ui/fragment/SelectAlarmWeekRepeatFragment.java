/*
 * Shows the weekday labels in a plain ListView whose AlarmWeekRepeatAdapter starts from the labels
 * already checked, which come in the arguments; the hosting screen reads the result back through
 * getChecked.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.adapter.AlarmWeekRepeatAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Checks weekdays from R.array.alarm_week_repeat; "extra_data" holds the labels checked so far.
 */
public class SelectAlarmWeekRepeatFragment extends BaseFragment {

    private AlarmWeekRepeatAdapter mAdapter;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.alarm_week_repeat));
        // The arguments must hold a List<String> under "extra_data"; this cast is unchecked.
        mAdapter = new AlarmWeekRepeatAdapter(getActivity(), items,
                (List<String>) getArguments().getSerializable("extra_data"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // With an id set, the framework can save and restore the list's view state.
        listView.setId(R.id.list);
        listView.setAdapter(mAdapter);
        return listView;
    }

    public Set<String> getChecked() {
        return mAdapter.getChecked();
    }
}
