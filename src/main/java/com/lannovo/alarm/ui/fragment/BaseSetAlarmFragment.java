/*
 * Backs the alarm editing screen by binding the time picker, template, ring, week-repeat and
 * day-repeat controls to the Alarm held in mAlarm. Each tap launches a selector activity with a
 * request code. onActivityResult writes the choice back into mAlarm and refreshes only the
 * affected row. A list of random rings for the current template and the account's sex is fetched
 * on every resume and again after a template change. That list feeds the ring selector and the
 * preview button. Subclasses must assign mAlarm before onResume, setData or any click, because
 * each of these reads it.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.AlarmRingData;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.DownloadRingBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmDayRepeatActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmRingActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmTemplateActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmWeekRepeatActivity;
import com.lannovo.alarm.ui.view.TimePicker;
import com.lannovo.alarm.util.NumberUtil;
import com.lannovo.alarm.util.RandomUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseSetAlarmFragment extends BaseFragment {
	/**
	 * Request codes for the selector activities; onActivityResult uses them to tell the results
	 * apart.
	 */
	private static final int REQUEST_CODE_SELECT_WEEK_REPEAT =1;
	private static final int REQUEST_CODE_SELECT_DAY_REPEAT = 2;
	private static final int REQUEST_CODE_SELECT_RING = 3;
	private static final int REQUEST_CODE_SELECT_TEMPLATE = 4;

	/**
	 * Cache request id for the random ring list. It has its own numbering, separate from the
	 * activity request codes, even though both use 1.
	 */
	private static final int REQUEST_ID_RANDOM_RING=1;

	protected View mRootView;
	protected TextView mTemplateTextView;
	protected TextView mRingTextView;
	protected ImageView mRingResourceTypeImageView;
	private TimePicker mTimePicker;

	protected Alarm mAlarm;
	protected View mCancelButtonRootView;
	protected TextView mCancelButton;
	protected View mDeleteButton;

	protected String mTemplateType;

	protected View mRepeatWeekRootView;
	protected TextView mRepeatWeekTextView;
	protected View mRepeatDayRootView;
	protected TextView mRepeatDayTextView;

	/**
	 * Never reassigned. It is cleared when the template changes and refilled by onCacheSuccess.
	 */
	protected List<Ring> mRandomRingList=new ArrayList<Ring>();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so layout params declared on the layout's root view are not
		// applied.
		mRootView = inflater.inflate(R.layout.fragment_set_alarm, null);
		setupViews(inflater, mRootView);
		return mRootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		mTimePicker = (TimePicker) rootView.findViewById(R.id.time_picker);
		// Every picker change moves alarmTime. timeBegin follows it only when a day period is set
		// and a begin time already exists, so the day-repeat window starts at the picked time.
		mTimePicker.setOnChangeListener(new TimePicker.OnChangeListener() {
			@Override
			public void onChange(long time) {
				mAlarm.alarmTime = time;
				if(StringUtil.isNotEmpty(mAlarm.periodDuration) && mAlarm.timeBegin>0){
					mAlarm.timeBegin = time;
				}
			}
		});
		mTemplateTextView = (TextView) rootView.findViewById(R.id.template_type_txt);
		mTemplateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectAlarmTemplateActivity.launch(BaseSetAlarmFragment.this, REQUEST_CODE_SELECT_TEMPLATE, mAlarm.templateType);
			}
		});
		mRingTextView = (TextView) rootView.findViewById(R.id.ring_txt);
		mRingTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectAlarmRingActivity.launch(BaseSetAlarmFragment.this, REQUEST_CODE_SELECT_RING, mAlarm.ringToneType, mAlarm.templateType,mRandomRingList);
			}
		});
		mRingResourceTypeImageView=(ImageView) rootView.findViewById(R.id.ring_resource_type_image);
		mRingResourceTypeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ring type 1 is previewed as a random ring. It uses a random entry from the
				// fetched list, or the default ring when the list is empty. The random id and name
				// are set on the result of copy(), not on the list entry.
				if(mAlarm.ringToneType==1){
					Ring ring=null;
					if(mRandomRingList!=null&&mRandomRingList.size()>0){
						ring=mRandomRingList.get(RandomUtil.randomInt(mRandomRingList.size()));
					}
					if(ring==null){
						ring= AlarmRingData.getDefaultRing();
					}
					Ring r=ring.copy();
					r.mRandomRingId=1;
					r.mTitle=AlarmHelper.getRingRandomName(1);
					ListRingPreviewActivity.launch(v.getContext(),r);
				}else{
					// Any other type previews the alarm's own ring.
					ListRingPreviewActivity.launch(v.getContext(),mAlarm.getRing(v.getContext()));
				}
			}
		});

		mRepeatWeekRootView = rootView.findViewById(R.id.repeat_week_root);
		mRepeatWeekTextView = (TextView) rootView.findViewById(R.id.repeat_week_txt);
		mRepeatWeekRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the checked labels by looking for each digit 1 to 7 anywhere in
				// periodDay. For example, "1,3" checks 周一 and 周三, and an empty or whitespace value
				// checks only the no-repeat label.
				List<String> checkedItems = new ArrayList<String>();
				if(StringUtil.isEmptyOrWhitespace(mAlarm.periodDay)){
					checkedItems.add("不重复");
				}else{
					if(mAlarm.periodDay.indexOf("1")!=-1){
						checkedItems.add("周一");
					}
					if(mAlarm.periodDay.indexOf("2")!=-1){
						checkedItems.add("周二");
					}
					if(mAlarm.periodDay.indexOf("3")!=-1){
						checkedItems.add("周三");
					}
					if(mAlarm.periodDay.indexOf("4")!=-1){
						checkedItems.add("周四");
					}
					if(mAlarm.periodDay.indexOf("5")!=-1){
						checkedItems.add("周五");
					}
					if(mAlarm.periodDay.indexOf("6")!=-1){
						checkedItems.add("周六");
					}
					if(mAlarm.periodDay.indexOf("7")!=-1){
						checkedItems.add("周日");
					}
				}
				SelectAlarmWeekRepeatActivity.launch(BaseSetAlarmFragment.this, REQUEST_CODE_SELECT_WEEK_REPEAT, checkedItems);
			}
		});
		mRepeatDayRootView = rootView.findViewById(R.id.repeat_day_root);
		mRepeatDayTextView = (TextView) rootView.findViewById(R.id.repeat_day_txt);
		mRepeatDayRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A begin of 0 falls back to the picker's current value. An end of 0 becomes
				// 22:00:00 today, and the milliseconds keep their current value because
				// Calendar.set does not touch that field. The duration is parsed from
				// periodDuration with 0 as the default.
				long begin = mAlarm.timeBegin;
				long end = mAlarm.timeEnd;
				if(begin==0){
					begin = mTimePicker.getData();
				}

				if(end==0){
					Calendar c=Calendar.getInstance();
					c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DATE),22, 0, 0);
					end=c.getTimeInMillis();
				}
				SelectAlarmDayRepeatActivity.launch(BaseSetAlarmFragment.this, REQUEST_CODE_SELECT_DAY_REPEAT, NumberUtil.toLong(mAlarm.periodDuration, 0L), begin, end);
			}
		});
		mCancelButtonRootView=rootView.findViewById(R.id.cancel_btn_root);
		mCancelButton=(TextView)rootView.findViewById(R.id.cancel_btn);
		mDeleteButton=rootView.findViewById(R.id.delete_btn);
	}

	/**
	 * Pushes mAlarm into every view and records the starting template type for getTemplateType.
	 * Call it after setupViews and once mAlarm is assigned.
	 */
	protected void setData() {
		mTemplateType = mAlarm.templateType;
		mTemplateTextView.setText(mAlarm.templateType);
		setTime();
		setRing();
		setDayRepeat();
		setWeekRepeat();
	}

	@Override
	public void onResume() {
		super.onResume();
		requestRandomRing();
	}

	/**
	 * Uses the same fixed id on every call; the reply is handled in onCacheSuccess.
	 */
	private void requestRandomRing(){
		//随机铃声列表
		getCacheManager().register(REQUEST_ID_RANDOM_RING, ApiRequest.getRingRandomListRequest(mAlarm.templateType,getAccount().getSex()), this);
	}

	private void setTime() {
		mTimePicker.setData(mAlarm.alarmTime);
	}

	private void setRing() {
		// Type 0 is a specific ring: its name is shown, with the video icon when ringResourceType
		// is nonzero and the radio icon otherwise. Any other type is a random choice, shown by its
		// generated name with the radio icon.
		if(mAlarm.ringToneType==0){
			mRingTextView.setText(mAlarm.ringToneName);
			if(mAlarm.ringResourceType==0){
				mRingResourceTypeImageView.setImageResource(R.drawable.btn_list_radio_play_normal);
			}else{
				mRingResourceTypeImageView.setImageResource(R.drawable.btn_list_video_play_normal);
			}
		}else{
			mRingTextView.setText(AlarmHelper.getRingRandomName(mAlarm.ringToneType));
			mRingResourceTypeImageView.setImageResource(R.drawable.btn_list_radio_play_normal);
		}

	}

	private void setDayRepeat(){
		if(StringUtil.isEmpty(mAlarm.periodDuration)){
			mRepeatDayTextView.setText("不重复");
		}else{
			mRepeatDayTextView.setText(AlarmHelper.getDayPeriod(mAlarm.periodDuration));
		}
	}

	private void setWeekRepeat(){
		if(StringUtil.isEmpty(mAlarm.periodDay)){
			mRepeatWeekTextView.setText("不重复");
		}else{
			mRepeatWeekTextView.setText(AlarmHelper.getWeekPeriod(mAlarm.periodDay));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_SELECT_WEEK_REPEAT){ //选择周期
			if(resultCode== Activity.RESULT_OK && data!=null){
				// An empty array, or any array containing the no-repeat label, clears the week
				// period. Otherwise each label from R.array.alarm_week_repeat that is found adds
				// its zero-based index. For example, matches at indices 1 and 3 build "1,3," and
				// the substring removes the trailing comma.
				String[] array=data.getStringArrayExtra("data");
				if(array!=null){
					if(array.length==0){
						mAlarm.periodDay=null;
					}else{
						if(!findValue(array,"不重复")){
							String[] week=getResources().getStringArray(R.array.alarm_week_repeat);
							StringBuffer sb = new StringBuffer();
							for(int i=0;i<week.length;i++){
								if(findValue(array, week[i])){
									sb.append(i).append(",");
								}
							}
							mAlarm.periodDay=sb.substring(0,sb.length()-1);
						}else{
							mAlarm.periodDay=null;
						}
					}
					// The model is always updated, but views are refreshed only while the fragment
					// is attached.
					if(!isDetached())
						setWeekRepeat();
				}
			}
		}else if(requestCode == REQUEST_CODE_SELECT_DAY_REPEAT){ //选择天数周期
			if(resultCode== Activity.RESULT_OK && data!=null){
				long duration=data.getLongExtra("data",0);
				// A duration of 0 means no day period and keeps the times. Otherwise alarmTime is
				// also reset to the begin time, so the picker jumps to it.
				if(duration==0){
					mAlarm.periodDuration=null;
				}else{
					mAlarm.periodDuration=""+duration;
					long beginTime=data.getLongExtra("begin",0);
					long endTime=data.getLongExtra("end",0);
					mAlarm.timeBegin=beginTime;
					mAlarm.timeEnd=endTime;
					mAlarm.alarmTime=beginTime;
				}
				if(!isDetached()){
					setTime();
					setDayRepeat();
				}
			}
		}else if(requestCode==REQUEST_CODE_SELECT_RING){ //选择铃声
			if(resultCode== Activity.RESULT_OK && data!=null){
				// A nonzero mRandomRingId means a random choice. It becomes ringToneType and every
				// specific-ring field is reset, so setRing shows the random name. Otherwise
				// setAlarmRingInfo copies the ring's details and starts its download.
				Ring ring =(Ring) data.getSerializableExtra("data");
				if(ring!=null){
					if(ring.mRandomRingId!=0){
						mAlarm.ringToneType=ring.mRandomRingId;

						mAlarm.ringResourceId = null;
						mAlarm.ringResourceType = 0;
						mAlarm.ringToneId.clear();
						mAlarm.ringToneName = null;
						mAlarm.ringTonePath = null;
						mAlarm.ringOwnerId = null;
						mAlarm.ringOwnerName=null;
						mAlarm.ringOwnerHeader=null;
					}else {
						setAlarmRingInfo(ring);
					}
					if(!isDetached())
						setRing();
				}
			}
		}else if(requestCode==REQUEST_CODE_SELECT_TEMPLATE){
			if(resultCode== Activity.RESULT_OK && data!=null){
				String val=data.getStringExtra("data");
				// Only an actual template change clears the random list and fetches again for the
				// new template. The label is set in either case.
				if(!StringUtil.equals(val, mAlarm.templateType)){
					//切换场情时
					mRandomRingList.clear();
					mAlarm.templateType=val;
					requestRandomRing();
				}
				mTemplateTextView.setText(val);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Turns the alarm into a specific-ring choice (type 0). A resource type of "V", in any case,
	 * maps to 1 and anything else to 0. The id list is left holding just this ring's id, the path
	 * is cleared, and the owner name and header come from the attached User or are cleared.
	 * Finally a download starts from a URL built from the resource name and type.
	 */
	protected void setAlarmRingInfo(Ring ring){
		mAlarm.ringToneType=0;
		mAlarm.ringResourceId = ring.mResourceName;
		mAlarm.ringResourceType = StringUtil.equalsIgnoreCase("V", ring.mResourceType)? 1 : 0;
		mAlarm.ringToneId.clear();
		mAlarm.ringToneId.add(ring.mRingId);
		mAlarm.ringToneName = ring.mTitle;
		mAlarm.ringTonePath = null;
		mAlarm.ringOwnerId = ring.mUserId;
		User user = ring.mUser;
		if(user!=null){
			mAlarm.ringOwnerName=user.mNickName;
			mAlarm.ringOwnerHeader=user.mHeadImageName;
		}else{
			mAlarm.ringOwnerName=null;
			mAlarm.ringOwnerHeader=null;
		}
		//下载铃声。
		DownloadRingBusiness downloadBusiness = new DownloadRingBusiness(ring.mRingId, ring.mTitle, UrlHelper.getRingFileUrl(ring.mResourceName, ring.mResourceType), ring);
		downloadBusiness.download();
	}

	/**
	 * Linear search with StringUtil.equals; an empty array returns false.
	 */
	private boolean findValue(String[] array, String key){
		boolean f=false;
		for (String value : array) {
			if(StringUtil.equals(value,key)){
				f=true;
				break;
			}
		}
		return f;
	}

	/**
	 * Returns the same Alarm instance that the views edit, so it reflects every change made on
	 * this screen.
	 */
	public Alarm getData() {
		return mAlarm;
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
		if(requestId==REQUEST_ID_RANDOM_RING){
			ItemList<Ring> itemList=ApiResponse.getRingList((String) response);
			// Entries replace the existing list. When ext is null, the mUser fields are
			// left as they were.
			if(itemList!=null&&itemList.result!=null&&itemList.result.dataItems!=null){
				mRandomRingList.clear();
				mRandomRingList.addAll(itemList.result.dataItems);
				//设置用户
				if(itemList.ext!=null){
					// Each ring's owner is resolved from the ext lookup using that ring's mUserId.
					for (Ring ring : mRandomRingList) {
						ring.mUser=itemList.ext.getUser(ring.mUserId);
					}
				}
			}
		}else{
			super.onCacheSuccess(requestId, requestInfo, response);
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
		super.onCacheFailed(requestId, requestInfo, error);
	}

	public List<Ring> getRandomRingList(){
		return mRandomRingList;
	}

	/**
	 * This is the value captured in setData. Picking a new template changes mAlarm.templateType
	 * but not this field.
	 */
	public String getTemplateType(){
		return mTemplateType;
	}
}
