/*
 * Drives a full-screen ring screen that either previews a ring or presents a firing alarm, chosen
 * by the "extra_is_preview" argument. In alarm mode, setAlarmData must run before onCreate,
 * because onCreate reads mAlarm and mRing at once. onCreate builds a DownloadRingBusiness,
 * setupViews starts the download, and its completion callback hands the file Uri to the subclass
 * play(). Taps on the root view toggle playback in preview, or start a snooze countdown for an
 * alarm. Sliding the close bar stops the alarm and reschedules alarms. Cache requests are tagged
 * with the REQUEST_ ids, and onCacheSuccess and onCacheFailed route on them.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorlelia.slide.SlideRelativeLayout;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.DownloadRingBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.MainActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.view.LoadingView;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

public abstract class BaseListRingPreviewFragment extends BaseFragment {

    /**
     * What value the countdown message carries to mBaseHandler; it is re-sent every 300 ms while
     * the snooze runs.
     */
    private static final int MSG_SNOOZE_TIME = 2;

    /**
     * Ids passed to the cache manager so onCacheSuccess and onCacheFailed can tell which request
     * answered.
     */
    private static final int REQUEST_ADD_LIKE = 1;
    private static final int REQUEST_ID_HISTORY_ADD = 4;
    private static final int REQUEST_ID_RANDOM_RING = 2;
    private static final int REQUEST_RING_DETAIL = 3;

    protected Ring mRing;
    protected boolean mLaunchAlarmList;
    protected boolean mIsPreview;

    protected Alarm mAlarm;
    protected long mAlarmTime;

    protected DownloadRingBusiness mDownloadRingBusiness;

    /**
     * Shared between click handlers, the download callback and the countdown; once mIsManualStop
     * is true, root taps only toggle playback.
     */
    protected volatile boolean mIsManualStop;
    protected volatile boolean mIsSnooze;
    protected volatile boolean mIsDataLoaded;
    protected long mSnoozeTime;
    protected long mPlayStartTime;

    protected View mSetAlarmButton;
    protected View mLikeButton;
    private Button mRetryButton;

    protected View mRootView;
    protected LoadingView mLoadingView;

    protected long mLikeAnimTime;

    private View mCloseButton;
    protected TextView mLikeCountTextView;
    protected TextView mLikeTextView;
    protected ImageView mAlarmLikeImageView;
    protected TextView mTimeTextView;

    protected SlideRelativeLayout mTimeCloseRootView;
    protected TextView mTimeCloseTextView;

    protected TextView mTitleTextView;

    protected AnimationDrawable mLikeDrawable;
    protected int mLikeCount;

    /**
     * Renders the snooze countdown as mm:ss. For 125,400 ms left, minute is 2 giving "02:", the
     * remainder is 5,400, second is 5 giving "05", so the text reads "02:05".
     */
    protected Handler mBaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SNOOZE_TIME) {
                // A snooze time already passed is clamped to zero so the text shows "00:00" rather
                // than negative values.
                long time = mSnoozeTime - System.currentTimeMillis();
                if (time < 0) {
                    time = 0;
                }
                String timeStr = null;
                StringBuffer sb = new StringBuffer();
                int minute = (int) (time / (60 * 1000l));
                if (minute > 0) {
                    sb.append(minute > 9 ? minute : "0" + minute).append(":");
                } else {
                    sb.append("00:");
                }
                // From here time holds only the milliseconds left after whole minutes, and the
                // zero check below tests that remainder.
                time = time - (minute * 60 *1000l);
                int second = (int) (time / 1000l);
                if (second > 0) {
                    sb.append(second > 9 ? second : "0" + second);
                } else {
                    sb.append("00");
                }

                timeStr = sb.toString();
                mTimeTextView.setText("稍后提醒 " + timeStr);

                // At zero the activity finishes after 2.5 s; otherwise the handler re-posts itself
                // to refresh the display.
                if (time == 0) {
                    mBaseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    }, 2500);
                } else {
                    mBaseHandler.sendEmptyMessageDelayed(MSG_SNOOZE_TIME, 300);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preview takes the ring from the arguments; alarm mode relies on mRing, mAlarm and
        // mAlarmTime already set by setAlarmData.
        mIsPreview = getArguments().getBoolean("extra_is_preview", false);
        if (mIsPreview) {
            mRing = (Ring) getArguments().getSerializable("extra_data");
            if (mRing == null) {
                // Finishing without a ring leaves mRing null, so onCreateView returns no view and
                // onActivityCreated skips the detail request.
                getActivity().finish();
                return;
            }
        } else {
            // When ringToneType is 1, a random-ring list is fetched for this alarm; the same flag
            // is sent with the history record below.
            if (mAlarm.ringToneType == 1) {
                requestRandomRing();
            }

            if (getAccount().isLogin()) {
                // History is recorded only for a logged-in account; its success broadcasts an
                // alarm-list change.
                RequestInfo requestInfo = ApiRequest.getAlarmHistoryAddRequest(mRing.mUserId,
                        mRing.mRingId, mAlarmTime, mAlarm.templateType, mAlarm.ringToneType == 1);
                getCacheManager().register(REQUEST_ID_HISTORY_ADD, requestInfo, this);
            }
            mLaunchAlarmList = getArguments().getBoolean("extra_launch_alarm_list", false);
        }
        mDownloadRingBusiness = new DownloadRingBusiness(mRing.mRingId, mRing.mTitle,
                UrlHelper.getRingFileUrl(mRing.mResourceName, mRing.mResourceType), mRing);
        // The callback ignores results for any other ring id. With a valid Uri it shows content,
        // marks data loaded, stamps the play start used by isAlarmPlayTimeout and plays. Otherwise
        // it only reveals the content views, so taps never toggle playback.
        mDownloadRingBusiness.setOnDownloadListener(new DownloadRingBusiness.OnDownloadListener() {
            @Override
            public void onComplete(String id, Uri uri) {
                if (StringUtil.equals(id, mRing.mRingId)) {
                    if (!StringUtil.isEmpty(id) && uri != null) {
                        changeContentViewStatus(true);
                        mIsDataLoaded = true;
                        mPlayStartTime = System.currentTimeMillis();
                        play(uri);
                    } else {
                        changeContentViewStatus(true);
                    }
                }
            }
        });
    }

    /**
     * The alarm is attached as mObject so the response can be matched back to the alarm that asked
     * for it.
     */
    private void requestRandomRing() {
        RequestInfo requestInfo = ApiRequest.getRingRandomListRequest(mAlarm.templateType, getAccount().getSex());
        requestInfo.mObject = mAlarm;
        getCacheManager().register(REQUEST_ID_RANDOM_RING, requestInfo, this);
    }

    /**
     * Must be called before the fragment is created in alarm mode; onCreate dereferences these
     * fields without null checks.
     */
    public void setAlarmData(Ring ring, Alarm alarm, long alarmTime) {
        mRing = ring;
        mAlarm = alarm;
        mAlarmTime = alarmTime;
    }

    @Override
    public void onDestroy() {
        // Clearing every callback stops the countdown and the pending finish and hide runnables,
        // so none of them runs against a destroyed activity.
        mBaseHandler.removeCallbacksAndMessages(null);
        if (mDownloadRingBusiness != null) {
            mDownloadRingBusiness.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No ring means onCreate already finished the activity, so no layout is inflated and
        // setupViews is never reached.
        if (mRing == null) {
            return null;
        }
        mRootView = inflater.inflate(getLayoutResId(), null);
        setupViews(inflater, mRootView);
        return mRootView;
    }

    protected abstract int getLayoutResId();

    protected abstract void play(Uri uri);

    protected abstract void stop();

    protected abstract void stopAlarm();

    /**
     * True once the ring time configured in AlarmApplication has elapsed since playback began;
     * before any download completes, mPlayStartTime is 0.
     */
    protected boolean isAlarmPlayTimeout() {
        return System.currentTimeMillis() >= mPlayStartTime + AlarmApplication.getInstance().getAlarmRingTime();
    }

    protected abstract void togglePlay();

    protected abstract void start();

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        // In alarm mode the first tap snoozes. Then the default onAlarmStop sets mIsManualStop, so
        // later taps only toggle playback once loaded.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("click1==========================" + mIsPreview);
                if (mIsPreview) {
                    if (mIsDataLoaded) {
                        togglePlay();
                    }
                } else {
                    System.out.println("click2==========================" + mIsManualStop + "   " + mIsDataLoaded);
                    if (mIsManualStop) {
                        if (mIsDataLoaded) {
                            togglePlay();
                        }
                    } else {
                        System.out.println("click3==========================" + mIsSnooze);
                        // A snooze whose time has already passed is treated as over, so this tap
                        // starts a fresh snooze.
                        if (mIsSnooze && mSnoozeTime < System.currentTimeMillis()) {
                            mIsSnooze = false;
                        }
                        System.out.println("click4==========================" + mIsSnooze);
                        if (!mIsSnooze) {
                            System.out.println("click5==========================");
                            // Snoozing stops sound, schedules the alert delayTime ms ahead, and
                            // swaps the slide-to-close bar for the countdown text.
                            mIsSnooze = true;
                            stop();
                            mSnoozeTime = System.currentTimeMillis() + mAlarm.delayTime;
                            Alarms.saveSnoozeAlert(getActivity(), mAlarm._id, mSnoozeTime);
                            mTimeCloseRootView.setVisibility(View.GONE);
                            mTimeTextView.setVisibility(View.VISIBLE);
                            mBaseHandler.sendEmptyMessage(MSG_SNOOZE_TIME);

                            UIHelper.shortToast(getActivity(), DateUtil.format(mSnoozeTime, "HH:mm") + "再次提醒");
                        } else {
                            System.out.println("click6==========================");
                            if (mIsDataLoaded) {
                                togglePlay();
                            }
                        }
                    }
                    onAlarmStop();
                }
            }
        });

        mCloseButton = rootView.findViewById(R.id.close_btn);
        // onClose lets the subclass react before close() stops playback and finishes the activity.
        // The alarm list opens afterwards only for alarms launched with "extra_launch_alarm_list".
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();

                close();
                if (!mIsPreview && mLaunchAlarmList) {
                    MainActivity.launch(v.getContext(), "alarms");
                }
            }
        });
        // Alarms hide the close button until they are stopped, snoozed or timed out, which also
        // gates canBackPressed.
        if (mIsPreview) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.GONE);
        }
        mLikeButton = rootView.findViewById(R.id.like_ta_btn);
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getAccount().isLogin()) {
                    startLogin();
                } else {
                    // The tag stays null until the ring-detail response sets the like state, so
                    // taps before then do nothing. True only shows a toast, and false sends a
                    // like.
                    Boolean isLike = (Boolean) v.getTag();
                    if (isLike != null) {
                        if (isLike) {
                            UIHelper.shortToast(v.getContext(), R.string.ring_detail_toast_liked);
                        } else {
                            addLike(mRing.mRingId);
                        }
                    }
                }
            }
        });

        mLikeTextView = (TextView) rootView.findViewById(R.id.like_ta_txt);
        rootView.findViewById(R.id.see_ta_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The profile opens only when user data is attached to the ring.
                if (mRing.mUser != null) {
                    TaUserInfoActivity.launch(v.getContext(), mRing.mUserId, mRing.mUser);
                }
            }
        });
        mSetAlarmButton = rootView.findViewById(R.id.set_alarm_btn);
        mSetAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAlarmActivity.launch(v.getContext(), mRing);
            }
        });

        mLikeCountTextView = (TextView) rootView.findViewById(R.id.like_count_txt);
        mTimeTextView = (TextView) rootView.findViewById(R.id.time_text);

        mTimeCloseRootView = (SlideRelativeLayout) rootView.findViewById(R.id.close_time_root);
        // Closing by slide applies only to alarms. It halts the countdown and cancels any snooze,
        // shows the closed message, stops the alarm and reschedules alarms.
        mTimeCloseRootView.setOnCloseListener(new SlideRelativeLayout.OnCloseListener() {
            @Override
            public void onClose() {
                if (!mIsPreview) {
                    mIsManualStop = true;
                    mCloseButton.setVisibility(View.VISIBLE);
                    mBaseHandler.removeMessages(MSG_SNOOZE_TIME);
                    cancelSnooze();

                    mTimeCloseRootView.setVisibility(View.GONE);
                    mTimeTextView.setText("闹钟已关闭");
                    mTimeTextView.setVisibility(View.VISIBLE);

                    stopAlarm();

                    calculateNextAlarm();
                }
            }
        });

        mTimeCloseTextView = (TextView) rootView.findViewById(R.id.time_close_txt);
        mTitleTextView = (TextView) rootView.findViewById(R.id.title_txt);
        mTitleTextView.setText(mRing.mTitle);
        mAlarmLikeImageView = (ImageView) rootView.findViewById(R.id.like_anim_image);
        // The like animation length is the sum of its frame durations; for example 10 frames of 50
        // ms gives 500 ms, after which addLike hides the image.
        mLikeDrawable = (AnimationDrawable) mAlarmLikeImageView.getDrawable();
        int animTime = 0;
        for (int i = 0; i < mLikeDrawable.getNumberOfFrames(); i++) {
            animTime += mLikeDrawable.getDuration(i);
        }
        mLikeAnimTime = animTime;
        mLoadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        // Loading stays visible until the download callback calls changeContentViewStatus(true).
        changeLoadingViewStatus(true);
        mDownloadRingBusiness.download();
        // Preview offers setting this ring as an alarm; an alarm shows its slide-to-close bar
        // labelled with the alarm time in HH:mm.
        if (mIsPreview) {
            mSetAlarmButton.setVisibility(View.VISIBLE);
        } else {
            mTimeCloseRootView.setVisibility(View.VISIBLE);
            String time = DateUtil.format(mAlarmTime, "HH:mm");
            mTimeCloseTextView.setText(time);
        }
    }

    /**
     * Default stop handling: show the close button and route later root taps to plain toggling.
     */
    protected void onAlarmStop() {
        mCloseButton.setVisibility(View.VISIBLE);
        mIsManualStop = true;
    }

    /**
     * On timeout the snooze alert is dropped and the next alert scheduled, the screen is marked
     * stopped, and Alarms.onAlarmStop is called for this alarm.
     */
    protected void onAlarmTimeout() {
        cancelSnooze();
        onAlarmStop();
        calculateNextAlarm();
    }

    protected void calculateNextAlarm() {
        Alarms.onAlarmStop(getActivity(), mAlarm);
    }

    /**
     * Each of these three helpers also hides the retry button or the loading view, so only one
     * state is visible at a time.
     */
    protected void changeLoadingViewStatus(boolean loading) {
        if (loading) {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, getContentViews());
        } else {
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.VISIBLE, getContentViews());
        }
        changeViewState(View.GONE, mRetryButton);
    }

    protected void changeErrorViewStatus(boolean error) {
        if (error) {
            changeViewState(View.VISIBLE, mRetryButton);
            changeViewState(View.GONE, getContentViews());
        } else {
            changeViewState(View.GONE, mRetryButton);
            changeViewState(View.VISIBLE, getContentViews());
        }
        changeViewState(View.GONE, mLoadingView);
    }

    /**
     * Despite the parameter name, true shows the content and hides loading.
     */
    protected void changeContentViewStatus(boolean loading) {
        if (loading) {
            changeViewState(View.VISIBLE, getContentViews());
            changeViewState(View.GONE, mLoadingView);
        } else {
            changeViewState(View.GONE, getContentViews());
            changeViewState(View.VISIBLE, mLoadingView);
        }
        changeViewState(View.GONE, mRetryButton);
    }

    private void close() {
        // The download listener is cleared first so a late completion cannot start playback while
        // the activity is finishing.
        mDownloadRingBusiness.setOnDownloadListener(null);
        mIsManualStop = true;
        stop();
        mBaseHandler.removeMessages(MSG_SNOOZE_TIME);
        getActivity().finish();
    }

    private void addLike(String ringId) {
        // The like count and button change before the server answers; the add-like success is
        // ignored in onCacheSuccess.
        getCacheManager().register(REQUEST_ADD_LIKE, ApiRequest.getRingAddLike(ringId), this);
        if (mRing.mCount != null) {
            int count = mRing.mCount.increaseLikeCount(mRing.mRingId);
            mLikeCountTextView.setText(String.valueOf(count));
        }

        changeLikeButtonStatus(true);

        mLikeDrawable.start();
        // The image is hidden after mLikeAnimTime, one full pass of the frame animation.
        mBaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlarmLikeImageView.setVisibility(View.GONE);
            }
        }, mLikeAnimTime);
        mAlarmLikeImageView.setVisibility(View.VISIBLE);

        // In alarm mode the local counter is bumped and the label rewritten in the HTML form,
        // replacing the plain count set above.
        if (!mIsPreview) {
            mLikeCount++;
            setLikeCount();
        }
    }

    private void changeLikeButtonStatus(boolean isLike) {
        if (isLike) {
            mLikeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_alarms_liked, 0);
            mLikeButton.setTag(true);
        } else {
            mLikeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_alarms_unlike, 0);
            mLikeButton.setTag(false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null ring means the activity is finishing, so no detail request is sent.
        if (mRing != null) {
            setupData(false);
        }
    }

    @Override
    protected void setupData(boolean fromOnCreate) {
        getCacheManager().register(REQUEST_RING_DETAIL, ApiRequest.getRingDetailRequest(mRing.mRingId), this);
    }

    private void setLikeCount() {
        if (mLikeCountTextView != null) {
            // The count is rendered in a coloured font through Html.fromHtml, and the label is
            // then set to GONE.
            mLikeCountTextView.setText(Html.fromHtml("已对TA心动过<font color=\"#ff3f3e\">" + mLikeCount + "</font>次"));
            mLikeCountTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo request, Object result) {
        if (requestId == REQUEST_RING_DETAIL) {
            Item<Ring> item = ApiResponse.getRingDetail((String) result);
            // Like state and count come from the ext block of the detail response. The label is
            // updated only when the count is positive.
            if (item != null && item.result != null && item.ext != null) {
                boolean isLike = item.ext.isLike(item.result.mRingId);
                changeLikeButtonStatus(isLike);
                if (item.ext.mCount != null) {
                    mLikeCount = item.ext.mCount.getLikeCount(item.result.mRingId);
                }
                if (mLikeCount > 0) {
                    setLikeCount();
                }
            }
        } else if (requestId != REQUEST_ADD_LIKE) {
            if (requestId == REQUEST_ID_HISTORY_ADD) {
                Intent intent = new Intent("cxwx.action.ALARM_LIST_CHANGE");
                getLocalBroadcastManager().sendBroadcast(intent);
            } else if (requestId == REQUEST_ID_RANDOM_RING) {
                ItemList<Ring> itemList = ApiResponse.getRingList((String) result);
                if (itemList != null && itemList.result != null && itemList.result.dataItems != null) {
                    Alarm alarm = (Alarm) request.mObject;
                    // The response is applied only if it was requested for the alarm still held
                    // here, compared by _id.
                    if (mAlarm != null && alarm != null && mAlarm._id == alarm._id) {
                        if (itemList.ext != null) {
                            // Each ring gets its user from the response ext before the random-ring
                            // download; the alarm is then saved again through Alarms.setAlarm.
                            for (Ring ring : itemList.result.dataItems) {
                                ring.mUser = itemList.ext.getUser(ring.mUserId);
                            }
                        }
                        AlarmHelper.downloadRandomRing(mAlarm, mAlarm.templateType, itemList.result.dataItems);
                        Alarms.setAlarm(getActivity(), mAlarm);
                    }
                }
            } else {
                super.onCacheSuccess(requestId, request, result);
            }
        }
    }

    protected abstract void onClose();

    @Override
    public void onCacheFailed(int requestId, RequestInfo request, CacheException e) {
        // Failures of the ring detail and history requests are dropped silently; all other request
        // failures go to the base handling.
        if (requestId != REQUEST_RING_DETAIL && requestId != REQUEST_ID_HISTORY_ADD) {
            super.onCacheFailed(requestId, request, e);
        }
    }

    /**
     * Disables this alarm's snooze alert, then lets Alarms recompute the next alert to schedule.
     */
    protected void cancelSnooze() {
        Alarms.disableSnoozeAlert(getActivity(), mAlarm._id);

        Alarms.setNextAlert(getActivity());
    }

    public void onBackPressed() {
        // Back behaves exactly like tapping the close button, including finishing and optionally
        // opening the alarm list.
        mCloseButton.performClick();
    }

    public boolean canBackPressed() {
        // Back is allowed in preview, or for an alarm once the close button has been revealed by
        // stopping, snoozing or timeout.
        return mIsPreview || mCloseButton.getVisibility() == View.VISIBLE;
    }
}
