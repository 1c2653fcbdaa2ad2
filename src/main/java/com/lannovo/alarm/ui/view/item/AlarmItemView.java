/*
 * Renders one alarm, or one past alarm entry, as a list row and lets its play button preview the
 * ring. setData binds an Alarm into colors, labels, period text and a play icon, and stores it for
 * the click handler. For a random-ring alarm, the play click also registers a request with
 * CacheManager. The request's success callback fills in users, downloads a ring from the returned
 * list and passes the alarm to Alarms.setAlarm, but only if the row still shows the same alarm id.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.AlarmHistory;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;

import java.util.Calendar;
import java.util.Set;

public class AlarmItemView extends FrameLayout implements OnCacheListener {
	private TextView mDateTextView;
	private TextView mDate1TextView;
	private View mLineView;
	private ImageView mClockImageView;
	private TextView mTitleTextView;
	private TextView mTypeTextView;
	private View mCancelTextView;
	private View mSnoozeTextView;
	private TextView mRingNameTextView;
	private TextView mRingAuthorTextView;
	private TextView mPeriodWeekTextView;
	private TextView mPeriodDayTextView;
	private Button mPlayButton;
	private Alarm mData;
	/**
	 * A shared set of snoozed alarm ids as strings, checked with String.valueOf(_id); it is read
	 * on every setData, so changes show on the next bind.
	 */
	private Set<String> mSnoozeIdSet;
	private int mPosition;
	
	private int enableLineColor;
	private int disableLineColor;
	private int enableTextColor;
	private int disableTextColor;
	
	public AlarmItemView(Context context, Set<String> snoozeIdSet) {
		super(context);
		init();
		mSnoozeIdSet = snoozeIdSet;
		enableLineColor = getContext().getResources().getColor(R.color.alarm_line_enable);
		disableLineColor = getContext().getResources().getColor(R.color.alarm_line_disable);
		enableTextColor = getContext().getResources().getColor(R.color.alarm_enable_text);
		disableTextColor = getContext().getResources().getColor(R.color.text_second);
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, this);
		mDateTextView = (TextView) findViewById(R.id.date_txt);
		mDate1TextView = (TextView) findViewById(R.id.date1_txt);
		mLineView = findViewById(R.id.line);
		mClockImageView = (ImageView) findViewById(R.id.clock_image);
		mTitleTextView = (TextView) findViewById(R.id.title_txt);
		mTypeTextView = (TextView) findViewById(R.id.type_txt);
		mPeriodDayTextView = (TextView) findViewById(R.id.period_day_txt);
		mPeriodWeekTextView = (TextView) findViewById(R.id.period_week_txt);
		mRingNameTextView = (TextView) findViewById(R.id.ring_name_txt);
		mRingAuthorTextView = (TextView) findViewById(R.id.ring_author_txt);
		mCancelTextView = findViewById(R.id.cancel_txt);
		mSnoozeTextView = findViewById(R.id.snooze_txt);
		mPlayButton = (Button) findViewById(R.id.play_btn);
		mPlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A past entry with a blank ring resource id only shows a toast and never opens
				// the preview or requests rings.
				if (mData instanceof AlarmHistory
					&& StringUtil.isEmptyOrWhitespace(mData.ringResourceId)) {
					UIHelper.shortToast(v.getContext(), R.string.toast_alarm_removed);
				} else {
					// The request finishes later, so the preview opens with the ring the alarm
					// holds now. Only a random-ring alarm refreshes its pool.
					if (mData.ringToneType == 1) {
						requestRandomRing();
					}
					ListRingPreviewActivity.launch(v.getContext(), mData.getRing(getContext()));
				}
			}
		});
	}
	
	private static final int REQUEST_ID_RANDOM_RING = 1;
	private void requestRandomRing() {
		RequestInfo requestInfo = ApiRequest.getRingRandomListRequest(mData.templateType,
			Account.getInstance(getContext()).getSex());
		// The alarm is carried on the request so that the callback can tell whether the row was
		// rebound to another alarm in the meantime.
		requestInfo.mObject = mData;
		CacheManager.getInstance(getContext()).register(REQUEST_ID_RANDOM_RING, requestInfo, this);
	}
	
	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object object) {
		if (requestId == REQUEST_ID_RANDOM_RING) {
			ItemList<Ring> list = ApiResponse.getRingList((String) object);
			if (list != null && list.result != null && list.result.dataItems != null) {
				Alarm data = (Alarm) requestInfo.mObject;
				// Compares ids, not references, so a row rebound to a different alarm ignores the
				// result; a null mData or null request object also skips it.
				if (mData != null && data != null && mData._id == data._id) {
					if (list.ext != null) {
						// Attaches each ring's user from the ext map before the rings are handed
						// on.
						for (Ring ring : list.result.dataItems) {
							ring.mUser = list.ext.getUser(ring.mUserId);
						}
					}
					AlarmHelper.downloadRandomRing(mData, mData.templateType, list.result.dataItems);
					Alarms.setAlarm(getContext(), mData);
				}
			}
		}
	}
	
	/**
	 * Failures are ignored, so the alarm keeps the ring it already had.
	 */
	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
	}

	public void setData(int position, Alarm data) {
		mData = data;
		mPosition = position;
		mTypeTextView.setText(data.templateType);
		// Reset first because rows are rebound; it turns visible only for an enabled, non-history
		// alarm whose id is in the snooze set.
		mSnoozeTextView.setVisibility(View.GONE);
		boolean isHistory = mData instanceof AlarmHistory;
		
		if (data.enabled) {
			mLineView.setBackgroundColor(enableLineColor);
			mClockImageView.setImageResource(R.drawable.ic_alarm_clock_eable);
			mDateTextView.setTextColor(enableTextColor);
			mDate1TextView.setTextColor(enableTextColor);
			mTypeTextView.setBackgroundResource(AlarmHelper.getAlarmTypeTagBgResId(data.templateType));
			mCancelTextView.setVisibility(View.GONE);
			if (!isHistory && mSnoozeIdSet != null && mSnoozeIdSet.contains(String.valueOf(data._id))) {
				mSnoozeTextView.setVisibility(View.VISIBLE);
			}
			setBackgroundColor(0xFFFFFFFF);
		} else {
			mLineView.setBackgroundColor(disableLineColor);
			mClockImageView.setImageResource(R.drawable.ic_alarm_clock_disable);
			mDateTextView.setTextColor(disableTextColor);
			mDate1TextView.setTextColor(disableTextColor);
			mTypeTextView.setBackgroundResource(R.drawable.alarm_type_bg_disable);
			// A disabled alarm shows the cancel label only when isCancel is set.
			if (mData.isCancel) {
				mCancelTextView.setVisibility(View.VISIBLE);
			} else {
				mCancelTextView.setVisibility(View.GONE);
			}
			setBackgroundColor(0xFFF6F6F6);
		}
		
		mTitleTextView.setText(data.title);
		mDateTextView.setText(formatDate());
		mDate1TextView.setText(formatDate1());
		// A fixed ring (type 0) and any history entry show the ring name cut to 7 characters and
		// the owner cut to 5; other types show a random-ring label and hide the author.
		if (data.ringToneType == 0 || isHistory) {
			mRingNameTextView.setText(abbreviate(data.ringToneName, 7));
			mRingNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm_ring, 0, 0, 0);
			mRingAuthorTextView.setVisibility(View.VISIBLE);
			mRingAuthorTextView.setText(abbreviate(data.ringOwnerName, 5));;
		} else {
			mRingNameTextView.setText(AlarmHelper.getRingRandomName(mData.ringToneType));
			mRingNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mRingAuthorTextView.setVisibility(View.GONE);
		}
		
		// The day period line is shown when periodDuration is non-empty, but its text is built
		// from timeBegin and timeEnd.
		if (StringUtil.isNotEmpty(data.periodDuration)) {
			mPeriodDayTextView.setText(AlarmHelper.getDayDurationPeriod(data.timeBegin, data.timeEnd));
			mPeriodDayTextView.setVisibility(View.VISIBLE);
		} else {
			mPeriodDayTextView.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(data.periodDay)) {
			mPeriodWeekTextView.setText(AlarmHelper.getWeekPeriod(data.periodDay));
			mPeriodWeekTextView.setVisibility(View.VISIBLE);
		} else {
			mPeriodWeekTextView.setVisibility(View.GONE);
		}
		
		// Resource type 1 gets the video play icon; every other value gets the radio icon.
		if (data.ringResourceType == 1) {
			mPlayButton.setBackgroundResource(R.drawable.btn_list_video_play_normal);
		} else {
			mPlayButton.setBackgroundResource(R.drawable.btn_list_radio_play_normal);
		}
	}

	/**
	 * 显示形式：今天 上午，或非今天时的 MM月dd日
	 */
	private String formatDate() {
		// A same-day alarm shows a day part instead of a date: 14:30 today gives "今天 下午", while
		// 14:30 tomorrow gives only the date here and the day part in formatDate1.
		long alarmTime = mData.nextAlarmTime;
		Calendar alarmDate = Calendar.getInstance();
		alarmDate.setTimeInMillis(alarmTime);
		Calendar now = Calendar.getInstance();
		String date;
		if (DateUtil.isSameDay(alarmDate, now)) {
			int hour = alarmDate.get(Calendar.HOUR_OF_DAY);
			String ampm;
			// Hours 0 to 12 count as morning, so 12:45 is 上午; hours 13 to 17 are afternoon and 18
			// to 23 are evening.
			if (hour < 13) {
				ampm = " 上午";
			} else if (hour < 18) {
				ampm = " 下午";
			} else {
				ampm = " 晚上";
			}
			date = "今天" + ampm;
		} else {
			date = DateUtil.format(alarmDate.getTime(), "MM月dd日");
		}
		return date;
	}
	
	private String formatDate1() {
		// Mirrors formatDate: it returns an empty string for today, and otherwise only the day
		// part, with the same hour bands and the same leading space.
		long alarmTime = mData.nextAlarmTime;
		Calendar alarmDate = Calendar.getInstance();
		alarmDate.setTimeInMillis(alarmTime);
		Calendar now = Calendar.getInstance();
		String date;
		if (DateUtil.isSameDay(alarmDate, now)) {
			date = "";
		} else {
			int hour = alarmDate.get(Calendar.HOUR_OF_DAY);
			String ampm;
			if (hour < 13) {
				ampm = " 上午";
			} else if (hour < 18) {
				ampm = " 下午";
			} else {
				ampm = " 晚上";
			}
			date = ampm;
		}
		return date;
	}
	
	/**
	 * Null stays null, and strings of maxWidth characters or fewer come back unchanged; longer
	 * strings keep maxWidth - 1 characters plus three dots, so "abcdefgh" with 7 becomes
	 * "abcdef...", nine characters.
	 */
	public static String abbreviate(String str, int maxWidth) {
        String defaultAbbrevMarker = "...";
        
        if (str == null) {
            return null;
        }
        if (str.length() > maxWidth) {
            str = str.substring(0, maxWidth - 1) + defaultAbbrevMarker;
        }
        return str;
    }
}
