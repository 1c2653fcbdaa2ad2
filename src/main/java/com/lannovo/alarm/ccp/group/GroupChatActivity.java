/*
 * Runs a one-to-one chat screen with a single contact. It loads the conversation from the local
 * SQLite store a page at a time, draws it through the inner adapter, and sends text, image, emoji,
 * voice and game messages through the device helper, storing sent messages locally before showing
 * them. Delivery results, recording amplitude, recording end and playback end arrive as numbered
 * messages on mIMChatHandler, which onCreate registers with CCPHelper. New or deleted messages
 * arrive as broadcasts that reload the list through IMListyncTask. A punishment game and a
 * three-choice bet game are coordinated through per-contact preference keys, CcpGameHelper state
 * and special message types, and only the side that started a bet works out and sends its result.
 */
package com.lannovo.alarm.ccp.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.CCPHelper;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.group.baseui.CCPChatFooter;
import com.lannovo.alarm.ccp.group.baseui.CCPTextView;
import com.lannovo.alarm.ccp.group.baseui.CustomGifView;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.group.utils.EmotionUtil;
import com.lannovo.alarm.ccp.group.utils.MimeTypesTools;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.tools.CCPAudioManager;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.ccp.tools.net.ITask;
import com.lannovo.alarm.ccp.tools.preference.CCPPreferenceSettings;
import com.lannovo.alarm.ccp.tools.preference.CcpPreferences;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.CCPBaseActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.dialog.ChatMenuDialog;
import com.lannovo.alarm.util.Base64Utils;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.EncodeUtil;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.ImageUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "HandlerLeak" })
public class GroupChatActivity extends CCPBaseActivity implements
		OnClickListener, CCPChatFooter.OnChattingLinstener,
		CCPChatFooter.onActivityActionListener, OnItemLongClickListener,
		OnCacheListener {

	// Request ids passed to CacheManager.register and matched again in onCacheSuccess and
	// onCacheFailed to tell the blacklist add and remove calls apart.
	private static final int REQUEST_ID_ADD_BLACKLIST = 205;
	private static final int REQUEST_ID_REMOVE_BLACKLIST = 206;

	// Values of mRecordState. onRecordInit moves to RECORD_ING and doProcesOperationRecordOver
	// goes back to RECORD_NO, so a second stop or cancel while idle does nothing.
	private static final int RECORD_NO = 0;
	private static final int RECORD_ING = 1;

	// Minimum gap between bets with the same contact: 10 * 60 * 1000 = 600000 ms. onSendTextMesage
	// compares it with the time stored under KEY_LAST_BET_TIME plus the voip id.
	private static final long BET_LIMIT_TIME = 10 * 60 * 1000;

	// Preference key under which onDestroy stores a non-empty mBetPunish.
	private static final String KEY_BET_PUNISH = "key_bet_punish";

	// Prefix of a per-contact key, completed with mVoipId, that holds when the current bet round
	// began. startBet and an incoming start message write it; a finished round or a result message
	// removes it.
	private static final String KEY_LAST_BET_TIME = "key_last_bet_time";

	// Prefix of a per-contact boolean key, completed with mVoipId, that is true only on the side
	// that started the current bet. Only that side calls handleBetResult, so each round gets one
	// result message.
	private static final String KEY_START_BET = "key_start_bet";

	// What code for loading older messages. The scroll listener sends it only when none is already
	// queued.
	private static final int MESSAGE_PREVIOUS_PAGE = 65535;

	// Dialog request code shared by onClick and the dialog ok/cancel handlers for the resend
	// confirmation.
	private static final int REQUEST_KEY_RESEND_IMMESSAGE = 1;

	// Static, so shared by every instance of this screen. Ids returned by startVoiceRecording are
	// added here, and the handler ignores a failed delivery report for such an id instead of
	// storing a failed status. doProcesOperationRecordOver removes the id on its no-send path.
	private static HashMap<String, Boolean> voiceMessage = new HashMap<String, Boolean>();

	private Toast mRecordTipsToast;

	private ListView mIMGroupListView;
	private Dialog mLoadingDialog;

	// Created lazily by IMListyncTask or notifyGroupDateChange and set to null in onDestroy, so
	// several callers check it for null first.
	private IMGroupChatItemAdapter mIMGroupApapter;

	private int mRecordState = RECORD_NO;
	private CCPChatFooter mChatFooter = null;
	// Message picked by the last long press. The delete task reads it later in
	// handleTaskBackGround, so a newer long press changes the target.
	private IMChatMessageDetail mLongClickMsg;

	private boolean isRecordAndSend = false;

	// Duration in milliseconds of the last recording. It is measured in
	// doProcesOperationRecordOver and reset to 0 at the end of that method.
	private long recodeTime = 0;

	// Punishment text for the current bet round. handleBetResult reuses it for every replay after
	// a draw, and it is kept across recreation through the saved instance state.
	private String mBetPunish;

	// Contact being chatted with, taken from the saved state or the target_user extra. Its
	// sub-account voip account becomes mVoipId, the session id for every database call and send.
	private User mTargetUser;

	private String mVoipId;

	private String mNickName;

	// Shortest voice message accepted, in milliseconds, unless isRecordAndSend is set.
	private static final int MIX_TIME = 1000;
	private static final int REQUEST_CODE_SELECT_PICTURE = 10;

	// Adapter position waiting for resend confirmation. -1 means none; a cancelled dialog sets it
	// back to -1.
	private int mPosition = -1;
	// Path of the camera output file set in onSelectPhoto. onActivityResult may replace it with a
	// gallery path or a compressed copy.
	private String mPhotoPath;
	// Id of the current voice message. It is set when recording starts and replaced by the id
	// returned from sending when the recording is sent.
	String uniqueId = null;

	// Both values serve as request ids and as message types. onCacheSuccess passes the request id
	// on as the type of the punishment message.
	private static final int REQUEST_ID_THE_TRUTH = 5;
	private static final int REQUEST_ID_OPEN_TRUTH = 6;
	// Also the message type of the visible message that announces a bet round.
	private static final int REQUEST_ID_BET = 1000;
	private View mTitleMenuLayout;
	private String currentRecName;
	// Elapsed-realtime start of the current recording for the time-limit prompt. -1 means not
	// started; readyOperation resets it, so promptRecordTime treats its first poll as the start.
	private long computationTime = -1;
	private static final int WHAT_ON_COMPUTATION_TIME = 10000;
	// Playback routing read from preferences in onResume. true plays through the earpiece and
	// makes the volume keys use the voice-call stream; false uses the speaker and the music
	// stream.
	private boolean isEarpiece = true;

	// Receives the callbacks CCPHelper posts by what code, plus this screen's own timer and paging
	// messages. onDestroy sets the field to null, and the delayed bet runnables check for that
	// before going on.
	private Handler mIMChatHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = null;
			// Only the SDK callbacks carry a Bundle; the timer and paging messages leave b null.
			if (msg.obj instanceof Bundle) {
				b = (Bundle) msg.obj;
			}
			switch (msg.what) {
			case 8221:// 录音音量
				// The amplitude is only drawn while the footer still exists.
				double db = b.getDouble("com.ccp.phone.amplitude");
				if (mChatFooter != null) {
					mChatFooter.displayAmplitude(db);
				}
				break;
			case 8234:// 录音结束
				// A recording that the SDK ends by itself is handled as a normal stop, not a
				// cancel. If the user already stopped it, the RECORD_ING check inside makes this
				// do nothing.
				doProcesOperationRecordOver(false);
				break;
			case 8330:// 消息发送回调
				if (null != b) {
					try {
						// reason 0 means the send succeeded and sets status to 1; any other reason
						// keeps the status at 2 unless a branch below returns first.
						int reason = b.getInt("com.ccp.phone.reason");
						InstanceMsg instancemsg = (InstanceMsg) b
								.getSerializable("com.ccp.phone.mediamsg");
						if (instancemsg == null) {
                            return;
                        }
						// msgId and dateCreate are filled only for attached and text messages; for
						// any other message subclass both stay null in the update below.
						int status = 2;
						String dateCreate = null;
                        String msgId = null;
						if (instancemsg instanceof IMAttachedMsg) {
							IMAttachedMsg rMediaInfo = (IMAttachedMsg) instancemsg;
                            dateCreate = rMediaInfo.getDateCreated();
                            msgId = rMediaInfo.getMsgId();
							if (reason == 0) {
								status = 1;
							} else {
								// For this reason code right after the user cancelled a recording,
								// only the footer's cancel flag is reset and the stored status is
								// left alone.
								if (reason == 230007
										&& mChatFooter != null
										&& mChatFooter.isVoiceRecordCancle()) {
									mChatFooter.setCancle(false);
									return;
								}
								// Failed reports for voice ids registered in voiceMessage are not
								// written to the database.
								if (voiceMessage.containsKey(rMediaInfo
										.getMsgId())) {
									Log4Util.e(TAG, "isRecordAndSend");
									isRecordAndSend = false;
									return;
								}
							}
						} else if (instancemsg instanceof IMTextMsg) {
							IMTextMsg imTextMsg = (IMTextMsg) instancemsg;
                            dateCreate = imTextMsg.getDateCreated();
                            msgId = imTextMsg.getMsgId();
							if (reason == 0) {
								status = 1;
							}
						}
						// 更新消息在数据库的状态
						CCPSqliteManager.getInstance()
								.updateIMMessageSendStatusByMessageId(msgId,
										status, dateCreate);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The broadcast goes to this screen's own receiver, which reloads the list so
					// the new status shows.
					sendbroadcast();
				}

				break;
			case 8332:// 被踢下线
				// Calls onPause directly, so any recording and playback stop and the foreground
				// preferences are cleared.
				onPause();
				break;
			case 8236:// 语音播放结束
				// The state is set to stopped first, so releaseVoiceAnim only resets the animation
				// and does not call stopVoiceMsg a second time.
				mVoicePlayState = TYPE_VOICE_STOP;
				releaseVoiceAnim(-1);
				CCPAudioManager.getInstance()
						.resetSpeakerState(GroupChatActivity.this);
				break;
			case WHAT_ON_COMPUTATION_TIME:
				// Polling goes on only while promptRecordTime returns true, that is up to 60 s,
				// and only while still recording.
				if (promptRecordTime() && getRecordState() == RECORD_ING) {
					sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME, 200);// 间隔200毫秒检测一次
				}
				break;
			case MESSAGE_PREVIOUS_PAGE:
				// Older rows exist only while the adapter holds fewer messages than the session
				// count.
				int pageCount = CCPSqliteManager.getInstance()
						.queryMessageCountBySessionId(mVoipId);
				if (mIMGroupApapter.getCount() < pageCount) {
					// Despite its name, this holds the first visible position. Adding the number
					// of prepended rows keeps the same message in view; for example, with item 0
					// visible and 20 older rows loaded, the list moves to position 20.
					int lastVisiblePosition = mIMGroupListView
							.getFirstVisiblePosition();
					IMChatMessageDetail imCMessageDetail = mIMGroupApapter
							.getItem(0);
					// Messages older than the current first row are fetched using that row's id.
					List<IMChatMessageDetail> msgs = CCPSqliteManager
							.getInstance().queryPageMessages(mVoipId,
									imCMessageDetail.mRowId);
					if (msgs != null) {
						lastVisiblePosition += msgs.size();
					}
					// insert(List) prepends msgs and does nothing when msgs is null or empty.
					mIMGroupApapter.insert(msgs);
					// When the old first item shows a time header, the 25 dp offset keeps that
					// header visible.
					if (imCMessageDetail.isTimeVisible) {
						mIMGroupListView.setSelectionFromTop(lastVisiblePosition,
								CCPUtil.dip2px(GroupChatActivity.this, 25));
					} else {
						mIMGroupListView.setSelection(lastVisiblePosition);
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Emoji data loads on its own thread so layout setup does not wait for it.
		new Thread() {
			@Override
			public void run() {
				super.run();
				EmotionUtil.initEmoji();
			}
		}.start();

		setContentView(R.layout.ccp_layout_group_chat_activity);
		getActivityHelper().setActionBarVisibility(View.VISIBLE);
		getActivityHelper().setActionBarBackButton(null);
		initResourceRefs();
		// 注册广播消息
		registerReceiver(new String[] { "com.voice.demo.INTENT_IM_RECIVE",
				"com.voice.demo.INTENT_REMOVE_FROM_GROUP",
				"com.voice.demo.INTENT_DELETE_GROUP_MESSAGE" });

		// The handler is registered with CCPHelper before any send or recording so SDK callbacks
		// reach this screen. The three broadcast actions registered just above are handled in
		// onReceiveBroadcast.
		CCPHelper.getInstance().setHandler(mIMChatHandler);
		// Without a device helper the application service is registered again. Sends made before
		// it is ready go to registerCcp instead.
		if (!checkeDeviceHelper()) {
			AlarmApplication.getInstance().registerThirdPartService();// 重新开启服务
		}
		// initialize may call finish(), but the rest of onCreate still runs. mNickName is then
		// null, so the title falls back to the friend string.
		initialize(savedInstanceState);
		// 设置actionbar标题
		getActivityHelper().setActionBarTitle(
				getString(R.string.chat_title,
						(TextUtils.isEmpty(mNickName) ? getString(R.string.friend) : mNickName)));

		// The right-hand action bar button opens and closes the title menu that holds the
		// blacklist and clear-history items.
		Button button = new Button(this);
		button.setBackgroundResource(R.color.transparent);
		button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(),
				0);
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setTextColor(0xffffffff);
		button.setText(R.string.ccp_chat_setting);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleTitleAction();
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		button.setLayoutParams(params);
		getActivityHelper().setActionBarRightLayout(button);

		// Loads the blacklist state that handleTitleAction and onAddtoBlackListClick read.
		CcpChatController.initBlackStatus();
	}

	/**
	 * 初始化整个页面布局的控件引用
	 */
	private void initResourceRefs() {
		mIMGroupListView = (ListView) findViewById(R.id.im_chat_list);
		// Touching the list closes the keyboard and puts the footer back to mode 1. Returning
		// false lets the list still scroll and take clicks.
		mIMGroupListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HideSoftKeyboard();
				mChatFooter.setMode(1, false);
				return false;
			}
		});
		mIMGroupListView.setOnItemLongClickListener(this);

		mChatFooter = (CCPChatFooter) findViewById(R.id.nav_footer);
		mChatFooter.setOnChattingLinstener(this);
		mChatFooter.setOnActionLinstener(this);

		mTitleMenuLayout = findViewById(R.id.ccp_title_menu);

		// Loads an older page once a scroll that reached the top comes to rest.
		mIMGroupListView.setOnScrollListener(new OnScrollListener() {
			private boolean isNeedRefresh = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The hasMessages check stops a second page load when idle is reported again
				// before the first load has been handled.
				if (scrollState == SCROLL_STATE_IDLE && isNeedRefresh
						&& !mIMChatHandler.hasMessages(MESSAGE_PREVIOUS_PAGE)) {
					isNeedRefresh = false;
					mIMChatHandler.sendEmptyMessage(MESSAGE_PREVIOUS_PAGE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstVisibleItem is 0 exactly when the oldest loaded message is in view.
				isNeedRefresh = firstVisibleItem < 1;
			}

		});

	}

	/**
	 * 初始化数据，拿到与之聊天的用户的信息，如果拿不到，提示用户并关闭页面
	 * 
	 * @param savedInstanceState
	 */
	private void initialize(Bundle savedInstanceState) {
		// Saved state wins over the intent, so a recreated activity keeps the same contact.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("mTargetUser")) {
			mTargetUser = (User) savedInstanceState
					.getSerializable("mTargetUser");
		} else {
			Intent intent = getIntent();
			if (intent.hasExtra("target_user")) {
				mTargetUser = (User) intent.getSerializableExtra("target_user");
			}
		}
		// Without a voip account there is no session id, so the screen closes at once.
		if (mTargetUser == null || mTargetUser.mSubAccount == null
				|| TextUtils.isEmpty(mTargetUser.mSubAccount.voipAccount)) {
			UIHelper.shortToast(getApplicationContext(),
					R.string.start_chat_failed);
			finish();
		} else {
			mVoipId = mTargetUser.mSubAccount.voipAccount;
			mNickName = mTargetUser.mNickName;
			// Falls back to the voip id for the title and the game texts when the contact has no
			// nickname.
			if (TextUtils.isEmpty(mNickName)) {
				mNickName = mVoipId;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log4Util.d("onItemLongClick. top = " + v.getTop() + ", padding = "
				+ v.getPaddingTop() + ", v = " + v);
		// A long press on a message opens the copy/delete menu next to the pressed row.
		Adapter adapter = (Adapter) parent.getAdapter();
		mLongClickMsg = (IMChatMessageDetail) adapter.getItem(position);
		// Rows with no message id open no menu.
		if (mLongClickMsg == null
				|| TextUtils.isEmpty(mLongClickMsg.getMessageId())) {
			return false;
		}
		final ChatMenuDialog dialog = new ChatMenuDialog(
				GroupChatActivity.this);
		// Passes the row's top and height, and whether it is a left-side (state 3) message, so the
		// dialog can be placed.
		dialog.setCoordinate(v.getTop(), v.getHeight(),
				mLongClickMsg.getImState() == 3)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.chat_menu_delete) {
							// Deletion runs as task 65 in handleTaskBackGround, which removes the
							// database row, any file and the list item.
							ITask task = new ITask(65);// 删除单条消息
							addTask(task);
						} else if (v.getId() == R.id.chat_menu_copy) {
							// From Honeycomb on, the content clipboard class is used; earlier
							// versions only have the text clipboard.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clip = (ClipboardManager) GroupChatActivity.this
										.getSystemService(Context.CLIPBOARD_SERVICE);
								if (clip != null) {
									clip.setText(mLongClickMsg
											.getMessageContent());
									Toast.makeText(GroupChatActivity.this,
											R.string.chat_copy_success,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(GroupChatActivity.this,
											R.string.chat_copy_failed,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								android.text.ClipboardManager clip = (android.text.ClipboardManager) GroupChatActivity.this
										.getSystemService(Context.CLIPBOARD_SERVICE);
								if (clip != null) {
									clip.setText(mLongClickMsg
											.getMessageContent());
									Toast.makeText(GroupChatActivity.this,
											R.string.chat_copy_success,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(GroupChatActivity.this,
											R.string.chat_copy_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						dialog.dismiss();
					}
				});
		dialog.show();

		return false;
	}

	// Runs the tasks queued with addTask: key 64 clears the whole conversation and key 65 deletes
	// mLongClickMsg.
	@Override
	protected void handleTaskBackGround(ITask task) {
		super.handleTaskBackGround(task);
		int key = task.getKey();
		if (key == 64) {// 清空聊天记录，向数据库和本地文件发起删除操作
			try {
				CCPSqliteManager.getInstance().deleteIMMessageBySessionId(
						mVoipId);
				if (mIMGroupApapter != null) {
					// Files are found through the adapter after the rows are deleted, so only
					// messages loaded in the list have their files removed.
					for (int i = 0; i < mIMGroupApapter.getCount(); i++) {
						IMChatMessageDetail message = mIMGroupApapter
								.getItem(i);
						if (message != null
								&& IMChatMessageDetail.isFileMsg(message
										.getMessageType())
								&& !TextUtils.isEmpty(message.getFilePath())) {
							CCPUtil.delFile(message.getFilePath());
						}
					}
				}
				// The broadcast carries this session's id, so this screen's receiver reloads the
				// list.
				sendbroadcast();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (key == 65) {// 删除单条消息记录，向数据库和本地文件发起删除操作
			try {
				CCPSqliteManager.getInstance().deleteIMMessageByMessageId(
						mLongClickMsg.getMessageId());
				// Type 1 messages carry only text content, so no file is deleted for them.
				if (mLongClickMsg.getMessageType() != 1) {
					CCPUtil.delFile(mLongClickMsg.getFilePath());
				}
				// The adapter is changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mIMGroupApapter.remove(mLongClickMsg);
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	// handle title menu and item ################

	protected void handleTitleAction() {
		// Toggles the menu. The label is refreshed from the blacklist state only when opening.
		// Then View.GONE (8) minus the current visibility gives 8 - 0 = GONE when the menu is
		// shown and 8 - 8 = VISIBLE when it is hidden.
		if (mTitleMenuLayout.getVisibility() != View.VISIBLE) {
			TextView addtoBlacklist = (TextView) mTitleMenuLayout
					.findViewById(R.id.ccp_addto_black_list);
			addtoBlacklist
					.setText(CcpChatController.isInBlack() ? R.string.ccp_remove_black
							: R.string.ccp_addto_black_list);
		}
		// 在显示与隐藏之间切换
		mTitleMenuLayout.setVisibility(View.GONE
				- mTitleMenuLayout.getVisibility());
	}

	// Called from the title menu. Sends a remove or an add request according to the current
	// blacklist state; the outcome is handled in onCacheSuccess and onCacheFailed.
	public void onAddtoBlackListClick(View view) {
		mTitleMenuLayout.setVisibility(View.GONE);

		// A failure to show the loading dialog is only logged, so the request still goes out.
		try {
			mLoadingDialog = DialogHelper.getLoadingDialog(this);
			mLoadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (CcpChatController.isInBlack()) {
			RequestInfo requestInfo = ApiRequest
					.getBlacklistRemoveRequest(mTargetUser.mUserId);
			requestInfo.mObject = "this is user id";
			CacheManager.getInstance(this).register(
					REQUEST_ID_REMOVE_BLACKLIST, requestInfo, this);
		} else {
			RequestInfo requestInfo = ApiRequest
					.getBlacklistAddRequest(mTargetUser.mUserId);
			requestInfo.mObject = "this is user id";
			CacheManager.getInstance(this).register(REQUEST_ID_ADD_BLACKLIST,
					requestInfo, this);
		}

	}

	// Clearing the history runs as task 64 in handleTaskBackGround.
	public void onClearHistoryClick(View view) {
		mTitleMenuLayout.setVisibility(View.GONE);
		ITask task = new ITask(64);// 清空聊天记录
		addTask(task);
	}

	// Footer callback that closes the title menu if it is open.
	@Override
	public void onHideTitleMenu() {
		if (mTitleMenuLayout.getVisibility() == View.VISIBLE) {
			mTitleMenuLayout.setVisibility(View.GONE);
		}
	}

	// #################### handle title menu and item end ##########

	@Override
	public void onRecordInit() {
		Log4Util.d(TAG, "cccccccc. onRecordInit. , time = "
				+ System.currentTimeMillis());
		// Entry of a recording. A second call while recording is ignored. The state changes first,
		// then playback stops, a beep and a vibration mark the start, and the voice dialog is
		// sized to the root height minus the footer.
		if (getRecordState() != RECORD_ING) {// 避免重复初始化录音
			setRecordState(RECORD_ING);
			releaseVoiceAnim(-1);
			readyOperation();
			mChatFooter.showVoiceDialog(findViewById(R.id.im_root).getHeight()
					- mChatFooter.getHeight());
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The file name is the current time in milliseconds plus .amr.
					// getCurrentVoicePath and doProcesOperationRecordOver read the same field
					// later, and the RECORD_ING guard keeps one recording at a time.
					currentRecName = System.currentTimeMillis() + ".amr";
					final File directory = getCurrentVoicePath();
					if (checkeDeviceHelper()) {
						CCPUserData userInfo = new CCPUserData();
						Account account = Account
								.getInstance(GroupChatActivity.this);
						userInfo.uid = account.getUid();
						userInfo.head = account
								.getHeadImageResourceName();
						userInfo.name = account.getNickName();
						userInfo.type = 4;
						try {
							// Recording starts on this worker thread. The user data is the
							// sender's uid, head, nickname and type 4, turned into JSON and then
							// passed through EncodeUtil.
							uniqueId = getDeviceHelper().startVoiceRecording(
									mVoipId, directory.getAbsolutePath(),
									isRecordAndSend,
									EncodeUtil.encode(GsonUtil.toJson(userInfo)));
							Log4Util.d(TAG, "cccccccc. onRecordInit. 开始录音, uniqueId = " + uniqueId 
									+ ", time = " + System.currentTimeMillis());
							// Registering the id lets the handler ignore a failed delivery report
							// for this recording.
							voiceMessage.put(uniqueId, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log4Util.d(TAG, "onRecordInit. 开始录音，未注册运通讯");
						registerCcp();
					}
				}
			}).start();
		}

	}

	// Removing any pending poll first keeps a single polling chain. The first check comes after
	// 200 ms, and promptRecordTime takes that moment as the recording start.
	@Override
	public void onRecordStart() {
		// 提示录音时间计算
		mIMChatHandler.removeMessages(WHAT_ON_COMPUTATION_TIME);
		mIMChatHandler.sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME, 200);
	}

	@Override
	public void onRecordCancle() {
		Log4Util.d(TAG, "cccccccc. onRecordCancle. , time = "
				+ System.currentTimeMillis());
		// A cancel throws the recording away; onRecordOver below stops it and sends it if it is
		// long enough.
		handleMotionEventActionUp(true);
	}

	@Override
	public void onRecordOver() {
		Log4Util.d(TAG, "cccccccc. onRecordOver. , time = "
				+ System.currentTimeMillis());
		handleMotionEventActionUp(false);
	}

	@Override
	public void onSendTextMesage(String txt, int type) {
		// Without the device helper nothing is sent: the service is restarted and a toast tells
		// the user.
		if (!checkeDeviceHelper()) {
			Log4Util.d(TAG, "onSendTextMesage. 发消息，未注册运通讯");
			registerCcp();
		} else {
			// Game requests go to the server first. The message itself is sent from onCacheSuccess
			// once the punishment text arrives.
			if (type == REQUEST_ID_THE_TRUTH || type == REQUEST_ID_OPEN_TRUTH) {
				// A non-empty chat status blocks any game and shows its error tip.
				if (!TextUtils.isEmpty(CcpChatController.mChatStatus)) {
					UIHelper.shortToast(AlarmApplication.getInstance(),
							CcpChatController.mErrorTip);
				} else if (CcpGameHelper.canStartTruth(mVoipId)) {
					mLoadingDialog = DialogHelper.getLoadingDialog(this);
					mLoadingDialog.show();
					// type - 3 turns the request ids into the server's punishment kinds: 5 gives 2
					// and 6 gives 3. Bets use kind 4.
					CacheManager.getInstance(this).register(type,
							ApiRequest.getPunishRequest(type - 3), this);
				} else {
					UIHelper.shortToast(this, R.string.too_many_truth);
				}
			} else if (type == REQUEST_ID_BET && "start".equals(txt)) {
				if (!TextUtils.isEmpty(CcpChatController.mChatStatus)) {
					UIHelper.shortToast(AlarmApplication.getInstance(),
							CcpChatController.mErrorTip);
				} else {
					// The default of 0 means no bet yet, so the 10-minute check always passes the
					// first time.
					long time = PreferenceManager.getInstance(this)
							.getSharedLong(KEY_LAST_BET_TIME + mVoipId, 0);
					if (System.currentTimeMillis() - time > BET_LIMIT_TIME) {
						mLoadingDialog = DialogHelper.getLoadingDialog(this);
						mLoadingDialog.show();
						CacheManager.getInstance(this).register(
								REQUEST_ID_BET,
								ApiRequest.getPunishRequest(4), this);
						// A stored time means an older round exists; its bet message is disabled
						// before the new round starts.
						if (time > 0) {
							CCPSqliteManager.getInstance().disableTheLastBet(
									mVoipId);
						}
					} else {
						UIHelper.shortToast(this, R.string.game_is_running);
					}
				}
			} else {
				// Every other type, plain text included, is sent at once.
				realSendTextMsg(txt, type, null);
			}
		}
	}

	// Clears the kicked-off flag, binds the handler again and restarts the daemon service. The
	// action that called it is not repeated.
	private void registerCcp() {
		PreferenceManager.getInstance(this).removeShare("is_kick_off");
		CCPHelper.getInstance().setHandler(mIMChatHandler);
		CcpDaemonService.launch(this);
		UIHelper.longToast(AlarmApplication.getInstance(),
				R.string.registering_ccp_service);
	}

	// Builds the local record, sends it through sendCcpMessage and stores it. Returns false when
	// the send gives no id or when any exception is caught, including the blocked-status
	// exception.
	private boolean realSendTextMsg(String txt, int type, CCPUserData userInfo) {
		try {
			// 通知消息
			boolean notice = type == 7;
			boolean hide = false;
			IMChatMessageDetail chatMessageDetail = IMChatMessageDetail
					.getGroupItemMessage(type, 0, mVoipId);
			chatMessageDetail.setMessageContent(txt);
			chatMessageDetail.setMessageType(type);
			if (userInfo == null) {
				userInfo = new CCPUserData();
			}
			Account account = Account
					.getInstance(GroupChatActivity.this);
			userInfo.uid = account.getUid();
			userInfo.head = account.getHeadImageResourceName();
			userInfo.name = account.getNickName();
			userInfo.type = type;
			// A hidden message is stored but never added to the visible list. Notices and callers
			// that set hide both produce one.
			if (notice || userInfo.hide) {
				hide = true;
			}
			userInfo.hide = hide;
			// Notices set isForwardReceiver, so they go out even when the chat status blocks
			// normal sends.
			String messageId = sendCcpMessage(txt, null,
					EncodeUtil.encode(GsonUtil.toJson(userInfo)), notice);
			if (TextUtils.isEmpty(messageId)) {
				Toast.makeText(this, R.string.toast_send_group_message_failed,
						Toast.LENGTH_SHORT).show();
				chatMessageDetail.setImState(2);
				return false;
			}
			// Notices stop here, so they are never written to the local database or the list.
			if (notice) {
				return true;
			}
			chatMessageDetail.setMessageId(messageId);
			chatMessageDetail.mUserData = userInfo;
			// setUserData runs after sending, so the target user's details go only into the stored
			// JSON, not into what was sent.
			userInfo.setUserData(mTargetUser);
			chatMessageDetail.setUserData(GsonUtil.toJson(userInfo));
			// System types are stored with sender system and state 3, so getView draws them on the
			// left.
			if (IMChatMessageDetail.isSystemMsg(type)) {
				chatMessageDetail.setGroupSender("system");
				chatMessageDetail.setImState(3);
			}
			// A real choice (bet 0, 1 or 2) updates this side's earlier bet row instead of
			// inserting a new one. bet 3 placeholders are inserted like any other message.
			if (type == 1002 && userInfo.bet != 3) {
				CCPSqliteManager.getInstance().updateMyselfBetContent(mVoipId,
						chatMessageDetail);
				if (CcpGameHelper.haveReceivedBetContent(mVoipId)) {// 对方已选择下注方式
					// Only the side whose start flag is set works out the result.
					if (PreferenceManager.getInstance(this).getSharedBoolean(
							KEY_START_BET + mVoipId, false)) {
						handleBetResult(account);
					}
					// With both choices in, the round is over: the last bet time and the start
					// flag are removed and the session's unread status is updated.
					PreferenceManager.getInstance(this).removeShare(
							KEY_LAST_BET_TIME + mVoipId);
					PreferenceManager.getInstance(this).removeShare(
							KEY_START_BET + mVoipId);
					try {
						CCPSqliteManager.getInstance()
								.updateIMMessageCannotReadStatusBySessionId(
										mVoipId, 1);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {// 等待对方选择下注方式
					CCPSqliteManager.getInstance().updateLastedOthersSelecting(
							mVoipId);
				}
			} else {
				CCPSqliteManager.getInstance().insertIMMessage(
						chatMessageDetail, true);
			}
			if (!chatMessageDetail.mUserData.hide) {
				notifyGroupDateChange(chatMessageDetail);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Sends the result one second later. compareBet returns 1 when this side wins and -1 when the
	// contact wins. For any other value first and loser stay null, which formatBetResultString
	// shows as the draw text.
	private void handleBetResult(final Account account) {
		mIMChatHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int result = CcpGameHelper.compareBet();
				CCPUserData userInfo = new CCPUserData();
				userInfo.type = 10000;
				if (result == 1) {// 我方赢了
					userInfo.first = account.getNickName();
					userInfo.loser = mNickName;
				} else if (result == -1) {// 对方赢了
					userInfo.first = mNickName;
					userInfo.loser = account.getNickName();
				}
				realSendTextMsg(mBetPunish, 10000, userInfo);
				// A draw starts a new round after another second, reusing the same mBetPunish,
				// unless the chat screen has been destroyed by then.
				if (result == 1 || result == -1 || mIMChatHandler == null) {
					return;
				}
				// 平局，重新开始
				mIMChatHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mIMChatHandler != null) {
							startBet();
						}
					}
				}, 1000);

			}
		}, 1000);

	}

	@Override
	public void onSendImageMessage(String fileName, String savePath) {
		// A type 2 record with the file name as content and the path as its file. The extension is
		// taken from the name.
		IMChatMessageDetail chatMessageDetail = IMChatMessageDetail
				.getGroupItemMessage(2, 0, mVoipId);
		chatMessageDetail.setMessageContent(fileName);
		chatMessageDetail.setFilePath(savePath);
		String ext = VoiceUtil.getExtensionName(fileName);
		chatMessageDetail.setFileExt(ext);
		if (!checkeDeviceHelper()) {
			Log4Util.d(TAG, "onSendImageMessage. 发图片，未注册运通讯");
			registerCcp();
		} else {
			try {
				CCPUserData userInfo = new CCPUserData();
				Account account = Account
						.getInstance(GroupChatActivity.this);
				userInfo.head = account.getHeadImageResourceName();
				userInfo.name = account.getNickName();
				userInfo.uid = account.getUid();
				userInfo.type = 2;
				// Images send no text, only the local path.
				String messageId = sendCcpMessage(null, savePath,
						EncodeUtil.encode(GsonUtil.toJson(userInfo)));
				// An empty id means the send failed, and nothing is stored.
				if (TextUtils.isEmpty(messageId)) {
					Toast.makeText(this, R.string.toast_send_group_message_failed,
							Toast.LENGTH_SHORT).show();
					return;
				}
				chatMessageDetail.setMessageId(messageId);
				// As in realSendTextMsg, the target's data goes only into the stored copy.
				userInfo.setUserData(mTargetUser);
				chatMessageDetail.setUserData(GsonUtil.toJson(userInfo));
				CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail,
						true);
				notifyGroupDateChange(chatMessageDetail);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

    /**
     * 发送IM消息
     *
     * @param msgTxt          消息正文文本内容
     * @param localUrl        消息本地文件url
     * @param userData        自定义的数据
     * @return 发送消息成功，返回消息id，发送消息失败，返回值为空或为""
     * @throws Exception 发送IM消息失败时请查看此异常信息
     */
	private String sendCcpMessage(String msgTxt, String localUrl, String userData) throws Exception{
		// Always applies the chat status check.
		return sendCcpMessage(msgTxt, localUrl, userData, false);
	}

    /**
     * 发送IM消息
     *
     * @param msgTxt          消息正文文本内容
     * @param localUrl        消息本地文件url
     * @param userData        自定义的数据
     * @param isForwardReceiver
     *            是否为通知消息，true时不检查当前聊天状态
     * @return 发送消息成功，返回消息id，发送消息失败，返回值为空或为""
     * @throws Exception 当前聊天状态不允许发送或发送IM消息失败
     */
	private String sendCcpMessage(String msgTxt, String localUrl, String userData, boolean isForwardReceiver) throws Exception{
        // A blocked status throws a plain Exception. Every caller here catches and logs it, so
        // nothing is stored.
        if (!isForwardReceiver && !TextUtils.isEmpty(CcpChatController.mChatStatus)) {
            UIHelper.shortToast(AlarmApplication.getInstance(), CcpChatController.mErrorTip);
            throw new Exception();
        }
		String str = msgTxt;
		if (!TextUtils.isEmpty(msgTxt)) {
			// Text is sent Base64-encoded from getBytes(), which uses the platform default
			// charset. Null or empty text passes through unchanged, as for file messages.
			str = Base64Utils.encodeToString(msgTxt.getBytes());
		}
		return getDeviceHelper().sendInstanceMessage(mVoipId, str, localUrl, userData);
	}

	@Override
	public void onSendEmoji(String path, String icon) {
		if (!checkeDeviceHelper()) {
			Log4Util.d(TAG, "onSendEmoji. 发表情，未注册运通讯");
			registerCcp();
		} else {
			// icon is the local file that gets sent; path becomes the message content and gives
			// the extension.
			File f = new File(icon);
			if (!f.exists() || !f.isFile()) {
				GlobalUtil.showToastShort(this,
						getString(R.string.toast_file_exist));
				return;
			}
			IMChatMessageDetail chatMessageDetail = IMChatMessageDetail
					.getGroupItemMessage(3, 0, mVoipId);
			chatMessageDetail.setMessageContent(path);
			chatMessageDetail.setFilePath(icon);
			String ext = VoiceUtil.getExtensionName(path);
			chatMessageDetail.setFileExt(ext);
			CCPUserData userInfo = new CCPUserData();
			Account account = Account
					.getInstance(GroupChatActivity.this);
			userInfo.head = account.getHeadImageResourceName();
			userInfo.name = account.getNickName();
			userInfo.uid = account.getUid();
			userInfo.type = 3;
			try {
				String messageId = sendCcpMessage(null, icon,
						EncodeUtil.encode(GsonUtil.toJson(userInfo)));
				chatMessageDetail.setMessageId(messageId);
				userInfo.setUserData(mTargetUser);
				chatMessageDetail.setUserData(GsonUtil.toJson(userInfo));
				CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail,
						true);
				notifyGroupDateChange(chatMessageDetail);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 选择图片或拍照
	@Override
	public void onSelectPhoto() {
		// Offers a chooser of gallery apps plus the camera. The camera writes to the file prepared
		// here, and its path is kept in mPhotoPath so onActivityResult can tell a camera result
		// from a gallery pick.
		final Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");

		final Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File takepicfile = CCPUtil.TackPicFilePath();
		if (takepicfile != null) {
			mPhotoPath = takepicfile.getAbsolutePath();
			Uri u = Uri.fromFile(takepicfile);
			if (u != null) {
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			}
		}

		Intent chooserIntent = Intent.createChooser(photoPickerIntent,
				getString(R.string.ccp_pciture));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { cameraIntent });
		startActivityForResult(chooserIntent, REQUEST_CODE_SELECT_PICTURE);
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo,
			Object response) {
		Log4Util.d("CCPChatFooter", "onCacheSuccess. request id = " + requestId
				+ ", response = " + response);
		// Punishment games: the server text is sent as a message whose type is the request id, 5
		// or 6.
		if (requestId == REQUEST_ID_OPEN_TRUTH
				|| requestId == REQUEST_ID_THE_TRUTH) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			CCPUserData userInfo = new CCPUserData();
			userInfo.first = Account.getInstance(this).getNickName();
			// With a known own nickname, a coin flip picks which of the two names goes first;
			// otherwise the contact's name is used.
			if (!TextUtils.isEmpty(userInfo.first)) {
				boolean random = new Random().nextBoolean();
				userInfo.first = random ? mNickName : Account.getInstance(
                        this).getNickName();
			} else {
				userInfo.first = mNickName;
			}
			realSendTextMsg(ApiResponse.getPunishResponse((String) response),
					requestId, userInfo);
		} else if (requestId == REQUEST_ID_ADD_BLACKLIST) {
			// A type 7 notice tells the other side. It is sent but not stored (see
			// realSendTextMsg).
			realSendTextMsg("msg_notice_add_black", 7, null);
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			CcpChatController.setInBlack(true);
			GlobalUtil.showToastShort(GroupChatActivity.this,
					getString(R.string.addto_blacklist_success));
			// The local broadcast lets other screens refresh the user relation.
			Intent intent = new Intent("cxwx.action.USER_RELATION_CHANGE");
			intent.putExtra("extra_data", "black_to");
			LocalBroadcastManager.getInstance(GroupChatActivity.this)
					.sendBroadcast(intent);
		} else if (requestId == REQUEST_ID_REMOVE_BLACKLIST) {
			realSendTextMsg("msg_notice_remove_black", 7, null);
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			CcpChatController.removeBlack(true);
			GlobalUtil.showToastShort(GroupChatActivity.this,
					getString(R.string.remove_blacklist_success));
		} else if (requestId == REQUEST_ID_BET) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			// The punishment text is kept for the whole round, including replays after a draw.
			mBetPunish = ApiResponse.getPunishResponse((String) response);
			startBet();
		}
	}

	// Opens a bet round with three messages. First comes a hidden type 1002 placeholder with bet
	// 3, then the visible type 1000 start notice. One second later comes the type 1001 card with
	// select true, which getView draws with three clickable choices. An empty punishment text only
	// shows the failure toast.
	private void startBet() {
		if (!TextUtils.isEmpty(mBetPunish)) {
			CCPUserData userInfo = new CCPUserData();
			userInfo.type = 1002;
			userInfo.hide = true;
			userInfo.bet = 3;
			realSendTextMsg("", 1002, userInfo);

			CCPUserData userInfo2 = new CCPUserData();
			userInfo2.type = 1000;
			realSendTextMsg("", 1000, userInfo2);

			CCPUserData userInfo3 = new CCPUserData();
			userInfo3.type = 1001;
			userInfo3.select = true;
			userInfo3.bet = 3;
			sendMessageDelay1s(1001, "", userInfo3);

			// Stores the round's start time for the 10-minute limit and marks this side as the
			// starter.
			PreferenceManager.getInstance(this).putSharedLong(
					KEY_LAST_BET_TIME + mVoipId, System.currentTimeMillis());
			PreferenceManager.getInstance(this).putSharedBoolean(
					KEY_START_BET + mVoipId, true);
		} else {
			UIHelper.shortToast(this, R.string.ccp_chat_game_failed);
		}
	}

	// Sends the message one second later on the main thread through mIMChatHandler.
	private void sendMessageDelay1s(final int msgType, final String msgTxt,
			final CCPUserData userInfo) {
		mIMChatHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				realSendTextMsg(msgTxt, msgType, userInfo);

			}
		}, 1000);
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo,
			CacheException error) {
		Log4Util.d("CCPChatFooter", "onCacheFailed. request id = " + requestId
				+ ", error = " + error.getMessage());
		// Each failure only closes the loading dialog and shows a toast; no state changes.
		if (requestId == REQUEST_ID_OPEN_TRUTH) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			UIHelper.shortToast(this, R.string.ccp_chat_game_failed);
		} else if (requestId == REQUEST_ID_THE_TRUTH) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			UIHelper.shortToast(this, R.string.ccp_chat_game_failed);
		} else if (requestId == REQUEST_ID_ADD_BLACKLIST) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			GlobalUtil.showToastShort(GroupChatActivity.this,
					getString(R.string.addto_blacklist_fail));
		} else if (requestId == REQUEST_ID_REMOVE_BLACKLIST) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			GlobalUtil.showToastShort(GroupChatActivity.this,
					getString(R.string.remove_blacklist_fail));
		} else if (requestId == REQUEST_ID_BET) {
			if (null != mLoadingDialog) {
				mLoadingDialog.dismiss();
			}
			UIHelper.shortToast(this, R.string.ccp_chat_game_failed);
		}
	}

	@SuppressWarnings("deprecation")
	private void handleMotionEventActionUp(boolean cancel) {
		Log4Util.d(TAG, "cccccccc. handleMotionEventActionUp. doCancle = "
				+ cancel + ", time = " + System.currentTimeMillis());
		// Acts only while recording, so repeated calls from onPause, onDestroy and the footer do
		// nothing after the first.
		if (getRecordState() == RECORD_ING) {
			if (checkeDeviceHelper()) {
				if (cancel) {
					Log4Util.d(TAG, "cccccccc. handleMotionEventActionUp. 取消录音, time = " + System.currentTimeMillis());
					// Cancel and stop both end the SDK recording; doProcesOperationRecordOver then
					// decides whether anything is sent.
					getDeviceHelper().cancelVoiceRecording();
				} else {
					Log4Util.d(TAG, "cccccccc. handleMotionEventActionUp. 停止录音, time = " + System.currentTimeMillis());
					getDeviceHelper().stopVoiceRecording();
				}
			} else {
				Log4Util.d(TAG, "handleMotionEventActionUp. 录音结束，未注册运通讯");
				registerCcp();
			}
			// Runs even without the helper. In that case the recording counts as too short and the
			// state is reset.
			doProcesOperationRecordOver(cancel);
			Log4Util.d(TAG, "handleMotionEventActionUp");
		}
	}

	/**
	 * 录音前的一些预备操作
	 * */
	private void readyOperation() {
		Log4Util.d(TAG, "cccccccc. readyOperation. ");
		// Clearing these two fields makes promptRecordTime restart its clock and build a new toast
		// for this recording.
		computationTime = -1;
		mRecordTipsToast = null;
		// A 200 ms beep, stopped by a delayed runnable after the same 200 ms, followed by a 50 ms
		// vibration.
		playTone(ToneGenerator.TONE_PROP_BEEP, 200);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopTone();
			}
		}, 200);
		vibrate(50);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.error_Icon:// 消息发送失败，点击重新发送
			try {
				// The tag is the adapter position that getView sets on the error icon of a state 2
				// message. The catch covers a missing tag.
				Integer pos = (Integer) v.getTag();
				if (null != mIMGroupApapter && null != mIMGroupApapter.getItem(pos)) {// 如果存在此条消息，则重新发送
					mPosition = pos;
					showAlertTipsDialog(REQUEST_KEY_RESEND_IMMESSAGE,
							getString(R.string.str_chatting_resend_title),
									getString(R.string.str_chatting_resend_content),
									getString(R.string.dialog_btn),
									getString(R.string.dialog_cancle_btn));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 点击确定按钮后的回调函数
	 * */
	@Override
	protected void handleDialogOkEvent(int resultCode) {
		// Confirming resends the message at the saved position.
		if (resultCode == REQUEST_KEY_RESEND_IMMESSAGE) {
			if (mPosition != -1) {
				reSendImMessage(mPosition);
			}
		} else {
			super.handleDialogOkEvent(resultCode);
		}
	}

	/**
	 * 点击取消按钮后的回调函数
	 * */
	@Override
	protected void handleDialogCancelEvent(int resultCode) {
		if (resultCode == REQUEST_KEY_RESEND_IMMESSAGE) {
			mPosition = -1;
		} else {
			super.handleDialogCancelEvent(resultCode);
		}
	}

	/**
	 * 消息重发方法 消息与发送失败时用户点击可重新发送
	 * 
	 * @param position
	 *            IMChatMessageDetail在集合中的位置
	 */
	public void reSendImMessage(int position) {
		if (null == mIMGroupApapter || null == mIMGroupApapter.getItem(position)) {
            return;
        }
		IMChatMessageDetail messageDetail = mIMGroupApapter.getItem(position);
		String messageId = null;
		try {
			if (checkeDeviceHelper()) {
				// Reuses the stored user data when it parses; otherwise a fresh object with the
				// message's type is used.
				String jsonData = messageDetail.getUserData();
				CCPUserData userInfo = null;
				if (!TextUtils.isEmpty(jsonData)) {
					userInfo = GsonUtil.fromJson(jsonData, CCPUserData.class);
				}
				if (userInfo == null) {
					userInfo = new CCPUserData();
					userInfo.type = messageDetail.getMessageType();
				}
				// Here the sender's own user object goes into the data that is sent. First sends
				// instead add the target user only after sending.
				userInfo.setUserData(Account.getInstance(GroupChatActivity.this).getUser());
				// Text (type 1) resends the content and keeps the notice bypass for type 7 user
				// data. Other types also resend their file path.
				if (messageDetail.getMessageType() == 1) {
					messageId = sendCcpMessage(messageDetail.getMessageContent(), null,
							EncodeUtil.encode(GsonUtil.toJson(userInfo)), userInfo.type == 7);
				} else {
					messageId = sendCcpMessage(messageDetail.getMessageContent(), messageDetail.getFilePath(),
							EncodeUtil.encode(GsonUtil.toJson(userInfo)));
				}
			} else {
				Log4Util.d(TAG, "reSendImMessage. 重新发消息，未注册运通讯");
				registerCcp();
			}
			// Without a helper messageId stays null, so this also shows the failure toast.
			if (TextUtils.isEmpty(messageId)) {
				Toast.makeText(this, R.string.toast_send_group_message_failed,
						Toast.LENGTH_SHORT).show();
				messageDetail.setImState(2);
			} else {
				// The old row is replaced: it is deleted by its old id, then inserted with the new
				// id and state 0. getView shows the progress bar for it until the delivery
				// callback updates it.
				CCPSqliteManager.getInstance().deleteIMMessageByMessageId(
						messageDetail.getMessageId());
				messageDetail.setMessageId(messageId);
				messageDetail.setImState(0);
				CCPSqliteManager.getInstance().insertIMMessage(messageDetail,
						true);
				mIMGroupApapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These two keys tell other code which chat is in front; onPause clears them. The
		// notification with id 1 is then cancelled.
		PreferenceManager.getInstance(this).putSharedBoolean(
				"key_chat_activity_foreground", true);
		PreferenceManager.getInstance(this).putSharedString(
				"key_chat_current_voipid", mVoipId);
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);
		// Every message in this session is marked read while the screen is visible.
		updateReadStatus();
		isEarpiece = CcpPreferences.getSharedPreferences().getBoolean(
				CCPPreferenceSettings.SETTING_HANDSET.getId(),
				(Boolean) CCPPreferenceSettings.SETTING_HANDSET.getDefaultValue());
		CcpGameHelper.initStatus(mVoipId);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is reloaded from the database each time the screen starts.
		new IMListyncTask().execute(mVoipId);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys change the playback stream in steps of one seventh of its maximum, with
		// a minimum of 1. For example, a maximum of 15 gives steps of 2, and a maximum of 5 gives
		// 0, which becomes 1. Other keys get the default handling.
		boolean flag = true;
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamMode = AudioManager.STREAM_VOICE_CALL;
		if (!isEarpiece) {
			streamMode = AudioManager.STREAM_MUSIC;
		}
		int max = mAudioManager.getStreamMaxVolume(streamMode);
		int step = max / 7;
		if (step == 0) {
			step = 1;
		}
		int currVolume = mAudioManager.getStreamVolume(streamMode);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mAudioManager.setStreamVolume(streamMode, currVolume - step,
					AudioManager.FLAG_PLAY_SOUND
							| AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mAudioManager.setStreamVolume(streamMode, currVolume + step,
					AudioManager.FLAG_PLAY_SOUND
							| AudioManager.FLAG_SHOW_UI);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Back closes the title menu first. Next, when the footer is not in mode 1, it may close
		// its own panel. Only then does the screen leave.
		if (mTitleMenuLayout.getVisibility() == View.VISIBLE) {
			mTitleMenuLayout.setVisibility(View.GONE);
		} else {
			if (mChatFooter.getMode() != 1) {
				if (mChatFooter.onBackPressed()) {
					return;
				}
			}
			super.onBackPressed();
		}
	}

	// Called from onResume and from the page load in IMListyncTask.
	private void updateReadStatus() {
		try {
			CCPSqliteManager.getInstance()
					.updateIMMessageUnreadStatusToReadBySessionId(mVoipId, 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (mChatFooter != null) {
				// A recording in progress is stopped or cancelled, as the footer's cancel flag
				// says, before the footer is released.
				handleMotionEventActionUp(mChatFooter.isVoiceRecordCancle());
				mChatFooter.onDistory();
				mChatFooter = null;
			}
			releaseVoiceAnim(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIMGroupApapter = null;
		// The delayed runnables in the bet flow check this field for null and stop.
		if (null != mIMChatHandler) {
			mIMChatHandler = null;
		}
		// Keeps the punishment text in preferences under KEY_BET_PUNISH.
		if (!TextUtils.isEmpty(mBetPunish)) {
			PreferenceManager.getInstance(this).putSharedString(
					KEY_BET_PUNISH, mBetPunish);
		}

		EmotionUtil.getInstace().release();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		HideSoftKeyboard();
		if (mChatFooter != null) {
			// A recording in progress ends when the screen leaves the front.
			handleMotionEventActionUp(mChatFooter.isVoiceRecordCancle());
		}
		releaseVoiceAnim(-1);
		PreferenceManager.getInstance(GroupChatActivity.this).putSharedBoolean(
				"key_chat_activity_foreground", false);
		PreferenceManager.getInstance(GroupChatActivity.this).removeShare(
				"key_chat_current_voipid");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log4Util.d(TAG, "[IMChatActivity] onActivityResult: requestCode="
				+ requestCode + ", resultCode=" + resultCode + ", data=" + data);
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
				if (null != data) {
					String dataStr = data.getDataString();
					// A non-empty data string that does not contain the camera path is a gallery
					// pick. A camera result leaves mPhotoPath as onSelectPhoto set it.
					if (!TextUtils.isEmpty(dataStr)
							&& (mPhotoPath == null || !dataStr.contains(mPhotoPath))) {
						Log4Util.d(TAG, "intent action = " + data.getAction()
								+ ", data = " + dataStr + ", mPhotoPath = "
								+ mPhotoPath);
						Uri selectedImage = data.getData();
						String[] filePathColumn = {OpenableColumns.DISPLAY_NAME,
								MediaStore.Images.Media.DATA };

						Cursor cursor = getContentResolver().query(
								selectedImage, filePathColumn, null, null,
								null);

						// Cleared first, so a failed lookup ends in the not-found toast instead of
						// sending the camera path. Only the DATA column is read for the path.
						mPhotoPath = null;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								int columnIndex = cursor
										.getColumnIndex(MediaStore.Images.Media.DATA);
								if (columnIndex != -1) {
									mPhotoPath = cursor.getString(columnIndex);
								}
							}
							cursor.close();
						}
					}
				}
				if (TextUtils.isEmpty(mPhotoPath)) {
					GlobalUtil.showToastShort(this,
							getString(R.string.toast_file_exist));
					return;
				}
				File img = new File(mPhotoPath);
				// The path must point to an existing regular file, which fails when a picker or
				// camera produced no file.
				if (TextUtils.isEmpty(mPhotoPath) || !img.exists() || !img.isFile()) {
					GlobalUtil.showToastShort(this,
							getString(R.string.toast_file_exist));
					return;
				}

				// An empty result from compression keeps the original path.
				String tmpPath = ImageUtil.compressImage(mPhotoPath, 100);
				if (!TextUtils.isEmpty(tmpPath)) {
					mPhotoPath = tmpPath;
				}
				String fileName = new File(mPhotoPath).getName();
				onSendImageMessage(fileName, mPhotoPath);
			}
		}
	}

	// Appends a sent message. The first message creates the adapter, later ones go to the end, and
	// the list scrolls to the bottom.
	private void notifyGroupDateChange(IMChatMessageDetail chatMessageDetail) {
		if (mIMGroupApapter == null) {
			ArrayList<IMChatMessageDetail> msgs = new ArrayList<IMChatMessageDetail>();
			msgs.add(chatMessageDetail);
			mIMGroupApapter = new IMGroupChatItemAdapter(msgs);
			mIMGroupListView.setAdapter(mIMGroupApapter);
		} else {
			mIMGroupApapter.insert(chatMessageDetail, mIMGroupApapter.getCount());
		}
		mIMGroupListView.setSelection(mIMGroupApapter.getCount() - 1);
	}

	private void sendbroadcast() {
		Intent intent = new Intent("com.voice.demo.INTENT_IM_RECIVE");
		intent.putExtra("groupId", mVoipId);
		sendBroadcast(intent);
	}

	// Loads messages off the main thread. One parameter loads the newest page of the session and
	// marks the session read. A second parameter switches to loading the session's new messages
	// and marking only those read; the query itself uses only the first parameter.
	class IMListyncTask extends
			AsyncTask<String, Void, ArrayList<IMChatMessageDetail>> {

		/**
		 * Set in doInBackground and read in onPostExecute to choose between appending and
		 * replacing. Every call site makes a new task, so it starts false.
		 */
		boolean requestNewData = false;

		@Override
		protected ArrayList<IMChatMessageDetail> doInBackground(String... params) {
			if (params != null && params.length > 0) {
				try {
					if (params.length > 1) {
						ArrayList<IMChatMessageDetail> list = CCPSqliteManager
								.getInstance().queryNewIMMessagesBySessionId(
										params[0]);
						CCPSqliteManager.getInstance()
								.updateIMMessageUnreadStatusToRead(list, 1);
						requestNewData = true;
						return list;
					} else {
						ArrayList<IMChatMessageDetail> list = CCPSqliteManager
								.getInstance().queryPageMessages(params[0], null);
						updateReadStatus();
						return list;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<IMChatMessageDetail> rlt) {
			super.onPostExecute(rlt);
			if (rlt != null && !rlt.isEmpty()) {
				// New messages are appended when a list exists; otherwise the result replaces the
				// adapter and the list scrolls to the newest message.
				if (requestNewData && null != mIMGroupApapter) {
					for (IMChatMessageDetail iMChatMessageDetail : rlt) {
						mIMGroupApapter.insert(iMChatMessageDetail, mIMGroupApapter.getCount());
					}
				} else {
					mIMGroupApapter = new IMGroupChatItemAdapter(rlt);
					mIMGroupListView.setAdapter(mIMGroupApapter);
					mIMGroupListView.setSelection(mIMGroupApapter.getCount() - 1);
				}
			} else if(rlt == null){
				mIMGroupListView.setAdapter(null);
			}
			requestNewData = false;
		}

	}

	// Holds the loaded messages oldest first: paging prepends and sends append. It draws state 3
	// messages as left bubbles and all others as the user's right bubbles, and its onClick handles
	// image taps, bet choices and avatar taps.
	class IMGroupChatItemAdapter extends BaseAdapter implements
			View.OnClickListener {

		private List<IMChatMessageDetail> mMessages = new ArrayList<IMChatMessageDetail>();
		private LayoutInflater mInflater;
		private String mCurrUserHeader;
		private String mTargetUserHeader;

		/**
		 * Index of the tapped image within the list built by getImgPathList, passed to the viewer
		 * as the start position.
		 */
		private int mClickedPostion;

		/**
		 * Passed to setImagePath for images: a quarter of the screen width, for example 270 px on
		 * a 1080 px wide screen.
		 */
		private int mImgMinSize;

		/**
		 * Base width in dp for voice bubbles, used by getVoiceItemLength.
		 */
		private static final int BASE_LENGTH = 100;

		/**
		 * Drawables for bet values 0, 1 and 2. bet 3 has no entry and is drawn as the selection
		 * prompt instead.
		 */
		private Map<Integer, Integer> mBets;

		@SuppressLint("UseSparseArrays")
		public IMGroupChatItemAdapter(List<IMChatMessageDetail> iChatMsg) {
			mMessages.addAll(iChatMsg);
			mInflater = getLayoutInflater();
			mCurrUserHeader = Account
					.getInstance(GroupChatActivity.this)
					.getHeadImageResourceName();
			// Reads mTargetUser, so the adapter can only be built after initialize has found a
			// contact.
			mTargetUserHeader = mTargetUser.mHeadImageName;
			mImgMinSize = getResources().getDisplayMetrics().widthPixels / 4;
			mBets = new HashMap<Integer, Integer>();
			mBets.put(0, R.drawable.ccp_bet_stone_normal);
			mBets.put(1, R.drawable.ccp_bet_scissors_normal);
			mBets.put(2, R.drawable.ccp_bet_cloth_normal);
		}

		@Override
		public int getCount() {
			return mMessages != null ? mMessages.size() : 0;
		}

		@Override
		public IMChatMessageDetail getItem(int position) {
			// Positions out of range give null, which callers use as a not-found check.
			return mMessages != null && position >= 0
					&& position < mMessages.size() ? mMessages.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A position at or past the end appends, so passing getCount() adds to the end.
		 */
		public synchronized void insert(IMChatMessageDetail msg, int position) {
			if (mMessages != null && position < mMessages.size()) {
				mMessages.add(position, msg);
			} else if (mMessages != null) {
				mMessages.add(msg);
			} else {
				mMessages = new ArrayList<IMChatMessageDetail>();
				mMessages.add(msg);
			}
			notifyDataSetChanged();
		}

		/**
		 * Prepends older messages: msgs is extended with the current messages and then copied
		 * back, so the caller's list changes too.
		 */
		public synchronized void insert(List<IMChatMessageDetail> msgs) {
			if (null == msgs || msgs.isEmpty()) {
				return;
			}
			if (mMessages != null) {
				msgs.addAll(mMessages);
				mMessages.clear();
				mMessages.addAll(msgs);
			} else {
				mMessages = new ArrayList<IMChatMessageDetail>();
				mMessages.addAll(msgs);
			}
			notifyDataSetChanged();
		}

		public synchronized void remove(IMChatMessageDetail msg) {
			if (mMessages != null && msg != null && mMessages.contains(msg)) {
				mMessages.remove(msg);
			}
			notifyDataSetChanged();
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GroupMsgHolder gMsgHolder = null;
			// Rows are reused. A view without a holder tag is inflated fresh, with every sub-view
			// looked up once.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.ccp_list_item_voice_mseeage, null);
				gMsgHolder = new GroupMsgHolder();
				convertView.setTag(gMsgHolder);
				gMsgHolder.lavatar = (ImageView) convertView.findViewById(R.id.voice_chat_avatar_l);
				gMsgHolder.ravatar = (ImageView) convertView.findViewById(R.id.voice_chat_avatar_r);
				gMsgHolder.gLayoutLeft = (LinearLayout) convertView.findViewById(R.id.voice_item_left);
				gMsgHolder.gLayoutRight = (LinearLayout) convertView.findViewById(R.id.voice_item_right);
				gMsgHolder.gTime = (TextView) convertView.findViewById(R.id.voice_chat_time);
				gMsgHolder.gVoiceChatLyLeft = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_l);
				gMsgHolder.gIMChatLyLeft = (RelativeLayout) convertView.findViewById(R.id.im_chat_ly);
				gMsgHolder.gVoiceChatLyRight = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_r);
				gMsgHolder.gIMChatLyRight = (LinearLayout) convertView.findViewById(R.id.im_chat_ly_r);
				gMsgHolder.imFileIconL = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon_l);
				gMsgHolder.imFileIconR = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon);
				gMsgHolder.imFileIconR2 = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon2);
				gMsgHolder.imFileIconR3 = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon3);
				gMsgHolder.imFileNameLeft = (CCPTextView) convertView.findViewById(R.id.file_name_left);
				gMsgHolder.imFileNameRight = (CCPTextView) convertView.findViewById(R.id.file_name_right);
				gMsgHolder.rProBar = (ProgressBar) convertView.findViewById(R.id.voice_sending_r);
				gMsgHolder.lDuration = (TextView) convertView.findViewById(R.id.voice_content_len_l);
				gMsgHolder.rDuration = (TextView) convertView.findViewById(R.id.voice_content_len_r);
				gMsgHolder.mVoiceTipLayoutRece = convertView.findViewById(R.id.voice_tip_layout);
				gMsgHolder.mVoiceUnreadRece = convertView.findViewById(R.id.voice_unplay);
				gMsgHolder.mVoiceTipLayoutSend = convertView.findViewById(R.id.voice_tip_layout_send);
				gMsgHolder.vChatContentFrom = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_l);
				gMsgHolder.vChatContentTo = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_r);
				gMsgHolder.vErrorIcon = (ImageView) convertView.findViewById(R.id.error_Icon);
				// Error icon clicks go to the activity's onClick, which reads the position tag.
				gMsgHolder.vErrorIcon.setOnClickListener(GroupChatActivity.this);
				gMsgHolder.mReceiveLayout = (LinearLayout) convertView.findViewById(R.id.ccp_chat_receive_msg_layout);
				gMsgHolder.mSendLayout = (LinearLayout) convertView.findViewById(R.id.ccp_chat_send_msg_layout);
			} else {
				gMsgHolder = (GroupMsgHolder) convertView.getTag();
			}

			final IMChatMessageDetail item = getItem(position);

			if (item == null) {
				return convertView;
			}

			// Times are parsed to milliseconds; 0 means missing and hides the header.
			long curTime = CCPUtil.getTimeMillis(item.getDateCreated());
			long nowTime = CCPUtil.getTimeMillis(item.getCurDate());
			long prevTime = 0;
			if (position > 0) {
				prevTime = CCPUtil.getTimeMillis(getItem(position - 1)
						.getDateCreated());
			}
			// A header shows when the message is more than 120000 ms (two minutes) after the
			// previous one or two minutes away from its current-date value. The first row has
			// prevTime 0, so it always shows one when its times exist. The flag is kept on the
			// item for the paging offset.
			boolean isTimeNotEmpty = (curTime != 0 && nowTime != 0);
			// 每两分钟显示一次时间
			item.isTimeVisible = isTimeNotEmpty
					&& ((curTime - prevTime > 120000) || (Math.abs(nowTime
							- curTime) > 120000));
			gMsgHolder.gTime
					.setVisibility(item.isTimeVisible ? View.VISIBLE : View.GONE);
			gMsgHolder.gTime.setText(DateUtil.format(curTime, "yyyy-MM-dd HH:mm:ss"));
			// State 3 rows are drawn on the left; everything else is drawn on the right.
			if (item.getImState() == 3) {
				gMsgHolder.gLayoutLeft.setVisibility(View.VISIBLE);
				gMsgHolder.gLayoutRight.setVisibility(View.GONE);
				// Reused views are reset: the listener, tag and image are cleared before this row
				// is set up.
				gMsgHolder.imFileIconL.setOnClickListener(null);
				gMsgHolder.imFileIconL.setTag(null);
				gMsgHolder.imFileIconL.release();
				gMsgHolder.imFileNameLeft.setLineSpacing(0, 1.0f);
				gMsgHolder.imFileNameLeft.setVisibility(View.VISIBLE);
				gMsgHolder.mReceiveLayout.setBackgroundResource(item.isImage() ? R.color.transparent : R.drawable.ccp_chat_receive_msg_bg);
				ViewGroup.LayoutParams params = gMsgHolder.mReceiveLayout.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				gMsgHolder.mReceiveLayout.setLayoutParams(params);
				gMsgHolder.lavatar.setTag(item);
				gMsgHolder.lavatar.setOnClickListener(this);
				boolean isVoiceMsg = (item.getMessageType() == 4);
				if (isVoiceMsg) {
					gMsgHolder.gVoiceChatLyLeft.setVisibility(View.VISIBLE);
					gMsgHolder.gIMChatLyLeft.setVisibility(View.GONE);
					gMsgHolder.mReceiveLayout.setGravity(Gravity.LEFT);
					gMsgHolder.mVoiceTipLayoutRece.setVisibility(View.VISIBLE);
					// Read status 2 shows the unplayed dot.
					if (item.getReadStatus() == 2) {
						gMsgHolder.mVoiceUnreadRece.setVisibility(View.VISIBLE);
					} else {
						gMsgHolder.mVoiceUnreadRece.setVisibility(View.INVISIBLE);
					}
				} else {
					gMsgHolder.gVoiceChatLyLeft.setVisibility(View.GONE);
					gMsgHolder.gIMChatLyLeft.setVisibility(View.VISIBLE);
					gMsgHolder.mReceiveLayout.setGravity(Gravity.CENTER);
					gMsgHolder.mVoiceTipLayoutRece.setVisibility(View.GONE);
				}
				if (isVoiceMsg) {
					ImageLoaderHelper.displayUserHeadImage(mTargetUser.mUserId, 
							UrlHelper.getListUserHeadImageUrl(mTargetUserHeader), 
							gMsgHolder.lavatar, null);
					int sec = 0;
					if (checkeDeviceHelper()) {
						// The duration is rounded up to whole seconds with a minimum of 1; for
						// example, 2300 ms shows 3''.
						sec = (int) Math.ceil(getDeviceHelper().getVoiceDuration(item.getFilePath()) / 1000.0);
					}
					if (sec == 0) {
						sec = 1;
					}
					gMsgHolder.lDuration.setText(new StringBuilder().append(sec).append("''").toString());
					params.width = getVoiceItemLength(sec);
					gMsgHolder.mReceiveLayout.setLayoutParams(params);
					final GroupMsgHolder viewHolder = gMsgHolder;
					// A tap plays the file, hides the unplayed dot and stores read status 1.
					gMsgHolder.mReceiveLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(item.getFilePath())
									&& new File(item.getFilePath()).exists()) {
								viewPlayAnim(viewHolder.vChatContentFrom, item.getFilePath(), position);
								viewHolder.mVoiceUnreadRece.setVisibility(View.GONE);
								item.setReadStatus(1);
								CCPSqliteManager.getInstance().updateIMMessageReadStatusByMsgId(
										item.getMessageId(), 1);
							} else {
								Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
							}
						}
					});
				} else if (item.getMessageType() == 5) {
					// Types 5 and 6 show the punishment text with its highlighted parts and a
					// fixed game avatar.
					gMsgHolder.imFileNameLeft.setText(formatTruthString(item.getMessageContent(), item.mUserData));
					gMsgHolder.imFileNameLeft.setLineSpacing(0.0f, 1.2f);
					gMsgHolder.imFileIconL.setVisibility(View.GONE);
					gMsgHolder.lavatar.setImageResource(R.drawable.ccp_chat_header_the_truth);
				} else if (item.getMessageType() == 6) {
					gMsgHolder.imFileNameLeft.setText(formatTruthString(item.getMessageContent(), item.mUserData));
					gMsgHolder.imFileNameLeft.setLineSpacing(0.0f, 1.2f);
					gMsgHolder.imFileIconL.setVisibility(View.GONE);
					gMsgHolder.lavatar.setImageResource(R.drawable.ccp_chat_header_open_truth);
				} else if (IMChatMessageDetail.isBet(item.getMessageType())) {
					// The contact's choice. Read status 3 hides the choice and, for bet 3, shows
					// the in-progress text. Otherwise the chosen hand from mBets is shown.
					if (item.getMessageType() == 1002) {
						ImageLoaderHelper.displayUserHeadImage(mTargetUser.mUserId, 
								UrlHelper.getListUserHeadImageUrl(mTargetUserHeader), 
								gMsgHolder.lavatar, null);
						gMsgHolder.imFileNameLeft.setText(R.string.have_sent_bet);
						if (item.getReadStatus() == 3) {
							if (item.mUserData.bet == 3) {
								gMsgHolder.imFileNameLeft.setText(R.string.betting);
							}
							gMsgHolder.imFileIconL.setVisibility(View.GONE);
						} else {
							if (item.mUserData != null) {
								gMsgHolder.imFileIconL.setImageResource(mBets.get(item.mUserData.bet));
							}
							gMsgHolder.imFileIconL.setVisibility(View.VISIBLE);
						}
						gMsgHolder.imFileNameLeft.setVisibility(View.VISIBLE);
					} else if (item.getMessageType() == 1000) {
						gMsgHolder.imFileNameLeft.setText(formatBetStartString());
						gMsgHolder.imFileNameLeft.setLineSpacing(0.0f, 1.2f);
						gMsgHolder.imFileIconL.setVisibility(View.GONE);
						gMsgHolder.lavatar.setImageResource(R.drawable.ccp_chat_header_bet);
					} else if (item.getMessageType() == 10000) {
						gMsgHolder.imFileNameLeft.setText(formatBetResultString(item.getMessageContent(), item.mUserData));
						gMsgHolder.imFileNameLeft.setLineSpacing(0.0f, 1.2f);
						gMsgHolder.imFileIconL.setVisibility(View.GONE);
						gMsgHolder.lavatar.setImageResource(R.drawable.ccp_chat_header_bet);
					}
				} else {
					ImageLoaderHelper.displayUserHeadImage(mTargetUser.mUserId, 
							UrlHelper.getListUserHeadImageUrl(mTargetUserHeader), 
							gMsgHolder.lavatar, null);
					// Type 1 is drawn as text with emoji. Types 2 and 3 show the image when the
					// MIME type contains image.
					if (item.getMessageType() == 1) {
						gMsgHolder.imFileNameLeft.setEmojiText(item.getMessageContent());
						gMsgHolder.imFileIconL.setVisibility(View.GONE);
					} else if (item.getMessageType() == 2 
							|| item.getMessageType() == 3) {
						gMsgHolder.imFileIconL.setVisibility(View.VISIBLE);
						String type = MimeTypesTools.getMimeType(getApplicationContext(), item.getFilePath());
						if (!TextUtils.isEmpty(type) && type.contains("image")) {
							gMsgHolder.imFileIconL.setImagePath(item.getFilePath(), mImgMinSize, true);
							gMsgHolder.imFileIconL.setTag(Integer.valueOf(position));
							gMsgHolder.imFileIconL.setOnClickListener(this);
							gMsgHolder.imFileNameLeft.setText("");
							gMsgHolder.imFileNameLeft.setVisibility(View.GONE);
						}
					}
				}
			} else {
				gMsgHolder.gLayoutLeft.setVisibility(View.GONE);
				gMsgHolder.gLayoutRight.setVisibility(View.VISIBLE);
				boolean isVoiceMsg = (item.getMessageType() == 4);
				gMsgHolder.imFileIconR.setOnClickListener(null);
				gMsgHolder.imFileIconR.setTag(null);
				gMsgHolder.imFileIconR.release();
				gMsgHolder.imFileIconR.setEnabled(true);
				gMsgHolder.imFileIconR2.setVisibility(View.GONE);
				gMsgHolder.imFileIconR3.setVisibility(View.GONE);
				gMsgHolder.mSendLayout.setBackgroundResource(item.isImage() ? R.color.transparent : R.drawable.ccp_chat_send_msg_bg);
				ViewGroup.LayoutParams params = gMsgHolder.mSendLayout.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				gMsgHolder.mSendLayout.setLayoutParams(params);
				gMsgHolder.imFileNameRight.setVisibility(View.VISIBLE);
				gMsgHolder.ravatar.setTag(item);
				gMsgHolder.ravatar.setOnClickListener(this);
				// Voice rows switch to the voice layout; the others use the content layout,
				// centred.
				if (isVoiceMsg) {
					gMsgHolder.gVoiceChatLyRight.setVisibility(View.VISIBLE);
					gMsgHolder.gIMChatLyRight.setVisibility(View.GONE);
					gMsgHolder.mSendLayout.setGravity(Gravity.RIGHT);
					gMsgHolder.mVoiceTipLayoutSend.setVisibility(View.VISIBLE);
				} else {
					gMsgHolder.gVoiceChatLyRight.setVisibility(View.GONE);
					gMsgHolder.gIMChatLyRight.setVisibility(View.VISIBLE);
					gMsgHolder.mSendLayout.setGravity(Gravity.CENTER);
					gMsgHolder.mVoiceTipLayoutSend.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(mCurrUserHeader)) {
					ImageLoaderHelper.displayUserHeadImage(Account.getInstance
							(GroupChatActivity.this).getUid(), 
							UrlHelper.getListUserHeadImageUrl(mCurrUserHeader), 
							gMsgHolder.ravatar, null);
				}

				if (isVoiceMsg) {
					int sec = 0;
					if (checkeDeviceHelper()) {
						sec = (int) Math.ceil(getDeviceHelper().getVoiceDuration(item.getFilePath()) / 1000.0);
					}
					if (sec == 0) {
						sec = 1;
					}
					gMsgHolder.rDuration.setText(new StringBuilder().append(sec).append("''").toString());
					params.width = getVoiceItemLength(sec);
					gMsgHolder.mSendLayout.setLayoutParams(params);
					final GroupMsgHolder viewHolder = gMsgHolder;
					gMsgHolder.mSendLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(item.getFilePath())
									&& new File(item.getFilePath()).exists()) {
								viewPlayAnim(viewHolder.vChatContentTo, item.getFilePath(), position);
							} else {
								Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
							}
						}
					});
				} else if (IMChatMessageDetail.isBet(item.getMessageType())) {
					// A 1001 card with bet 3 shows all three choices, clickable only when select
					// is true. After a choice it shows the chosen hand and takes no clicks.
					if (item.getMessageType() == 1001 
							&& item.mUserData != null) {
						if (item.mUserData.bet == 3) {
							gMsgHolder.imFileNameRight.setText(R.string.select_to_bet);
							gMsgHolder.imFileIconR.setImageResource(R.drawable.ccp_chat_bet_stone);
							gMsgHolder.imFileIconR2.setVisibility(View.VISIBLE);
							gMsgHolder.imFileIconR3.setVisibility(View.VISIBLE);
							if (item.mUserData.select) {
								// The first icon keeps the null tag set above, and onClick reads a
								// missing tag as choice 0.
								gMsgHolder.imFileIconR.setOnClickListener(this);
								gMsgHolder.imFileIconR2.setOnClickListener(this);
								gMsgHolder.imFileIconR3.setOnClickListener(this);
							}
							gMsgHolder.imFileIconR.setEnabled(item.mUserData.select);
							gMsgHolder.imFileIconR2.setEnabled(item.mUserData.select);
							gMsgHolder.imFileIconR3.setEnabled(item.mUserData.select);
						} else {
							gMsgHolder.imFileNameRight.setText(R.string.have_sent_bet);
							gMsgHolder.imFileIconR.setImageResource(mBets.get(item.mUserData.bet));
							gMsgHolder.imFileIconR2.setVisibility(View.GONE);
							gMsgHolder.imFileIconR3.setVisibility(View.GONE);
							gMsgHolder.imFileIconR.setClickable(false);
						}
					}
					gMsgHolder.imFileIconR.setVisibility(View.VISIBLE);
				} else if (item.getMessageType() == 1) {
					gMsgHolder.imFileNameRight.setEmojiText(item.getMessageContent());
					gMsgHolder.imFileIconR.setVisibility(View.GONE);
					gMsgHolder.rProBar.setVisibility(View.GONE);
				} else if (item.getMessageType() == 2
						|| item.getMessageType() == 3) {
					gMsgHolder.imFileIconR.setVisibility(View.VISIBLE);
					gMsgHolder.imFileNameRight.setEmojiText(item.getMessageContent());
					String type = MimeTypesTools.getMimeType(getApplicationContext(), item.getFilePath());
					if (!TextUtils.isEmpty(type) && type.contains("image")) {
						gMsgHolder.imFileIconR.setImagePath(item.getFilePath(), mImgMinSize, true);
						gMsgHolder.imFileIconR.setTag(Integer.valueOf(position));
						gMsgHolder.imFileIconR.setOnClickListener(this);
						gMsgHolder.imFileNameRight.setText("");
						gMsgHolder.imFileNameRight.setVisibility(View.GONE);
					}
				}
				// Send state 0 shows progress, 1 shows neither, and 2 shows the error icon tagged
				// with the position for resending.
				if (item.getImState() == 0) {
					gMsgHolder.rProBar.setVisibility(View.VISIBLE);
					gMsgHolder.vErrorIcon.setVisibility(View.GONE);
				} else if (item.getImState() == 1) {
					gMsgHolder.rProBar.setVisibility(View.GONE);
					gMsgHolder.vErrorIcon.setVisibility(View.GONE);
				} else if (item.getImState() == 2) {
					gMsgHolder.vErrorIcon.setVisibility(View.VISIBLE);
					gMsgHolder.rProBar.setVisibility(View.GONE);
					gMsgHolder.vErrorIcon.setTag(Integer.valueOf(position));
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			CCPUserData userInfo = new CCPUserData();
			// The first right icon serves as both an image and choice 0. An Integer tag, set only
			// for images, opens the viewer; a missing tag counts as bet 0.
			if (v.getId() == R.id.im_chatting_file_icon) {
				if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
					userInfo.bet = 0;
				} else {
					ImageViewerActivity.launch(GroupChatActivity.this, getImgPathList((Integer) v.getTag()), mClickedPostion);
					return;
				}
			} else if (v.getId() == R.id.im_chatting_file_icon2) {
				userInfo.bet = 1;
			} else if (v.getId() == R.id.im_chatting_file_icon3) {
				userInfo.bet = 2;
			} else if (v.getId() == R.id.im_chatting_file_icon_l) {
				ImageViewerActivity.launch(GroupChatActivity.this, getImgPathList((Integer) v.getTag()), mClickedPostion);
				return;
			} else if (v.getId() == R.id.voice_chat_avatar_l) {
                // Left avatars open the sender's profile, except on system messages.
                IMChatMessageDetail item = (IMChatMessageDetail) v.getTag();
				if (item != null && !IMChatMessageDetail.isSystemMsg(item.getMessageType())) {
					if (item.mUserData != null && !TextUtils.isEmpty(item.mUserData.uid)) {
						TaUserInfoActivity.launch(GroupChatActivity.this, item.mUserData.uid, null);
					}
				}
				return;
			} else if (v.getId() == R.id.voice_chat_avatar_r) {
				Account account = Account.getInstance(GroupChatActivity.this);
				if (account.isLogin() && !TextUtils.isEmpty(account.getUid())) {
					TaUserInfoActivity.launch(GroupChatActivity.this, account.getUid(), account.getUser());
				}
				return;
			}
			// A choice is recorded in CcpGameHelper and sent as type 1002, which realSendTextMsg
			// stores by updating the earlier bet row.
			CcpGameHelper.mMyBet = userInfo.bet;
			realSendTextMsg("", 1002, userInfo);
			
		}

		/**
		 * Collects the file paths of type 2 and 3 messages in list order and notes where the
		 * tapped row falls among them. For example, images at rows 2, 5 and 9 with index 5 give
		 * mClickedPostion 1.
		 */
		private ArrayList<String> getImgPathList(int index) {
			ArrayList<String> paths = new ArrayList<String>();
			IMChatMessageDetail message;
			int count = getCount();
			for (int i = 0; i < count; i++) {
				message = getItem(i);
				if (!(message != null
						&& message.getMessageType() == 2 || message
						.getMessageType() == 3
						&& !TextUtils.isEmpty(message.getFilePath()))) {
					continue;
				}
				if (i == index) {
					mClickedPostion = paths.size();
				}
				paths.add(message.getFilePath());
			}
			return paths;
		}

		/**
		 * Takes whole seconds from getView. 3 or less keeps wrap-content; above that the width is
		 * 100 dp plus 10 per second, capped at 230. For example, 5 s gives 150 dp, and 20 s gives
		 * 300, cut to 230.
		 */
		private int getVoiceItemLength(int millSecond) {
			int width = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (millSecond > 3) {
				width = BASE_LENGTH + millSecond * 10;
				width = CCPUtil.dip2px(GroupChatActivity.this, width > 230 ? 230 : width);
			}
			return width;
		}

		/**
		 * View references for one row, stored as its tag.
		 */
		class GroupMsgHolder {
			TextView gTime;
			TextView lDuration;
			TextView rDuration;
			ImageView lavatar;
			ImageView ravatar;
			LinearLayout gLayoutLeft;
			LinearLayout gLayoutRight;
			CustomGifView imFileIconL;
			CCPTextView imFileNameLeft;
			CCPTextView imFileNameRight;
			CustomGifView imFileIconR;
			CustomGifView imFileIconR2;
			CustomGifView imFileIconR3;
			LinearLayout gVoiceChatLyLeft;
			RelativeLayout gIMChatLyLeft;
			LinearLayout gVoiceChatLyRight;
			LinearLayout gIMChatLyRight;
			ProgressBar rProBar;
			View mVoiceTipLayoutRece;
			View mVoiceUnreadRece;
			View mVoiceTipLayoutSend;
			ImageView vChatContentFrom;
			ImageView vChatContentTo;
			ImageView vErrorIcon;
			LinearLayout mReceiveLayout;
			LinearLayout mSendLayout;
		}

		/**
		 * Fills the truth tip with the punishment and the first player's name. It bolds the first
		 * 3 characters, colours from the punishment's start to the last occurrence of the name,
		 * and greys the rest. Gives an empty string when either value is missing.
		 */
		private SpannableString formatTruthString(String punish, CCPUserData userInfo) {
			SpannableString ss = null;
			if (userInfo != null && !TextUtils.isEmpty(userInfo.first) && !TextUtils.isEmpty(punish)) {
				String content = String.format(getString(R.string.ccp_chat_truth_tip), punish, userInfo.first);

				int position1 = content.indexOf(punish);
				int position2 = content.lastIndexOf(userInfo.first);
				ss = new SpannableString(content);
				try {
					if (ss.length() > position2) {
						ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)), 
								position1, position2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)), 
								position2, content.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else {
				ss = new SpannableString("");
			}
			return ss;
		}

		/**
		 * Joins the two start tips, bolds the first 5 characters and greys the second tip.
		 */
		private SpannableString formatBetStartString() {
			String lastString = getString(R.string.ccp_chat_bet_start_tip2);
			String content = getString(R.string.ccp_chat_bet_start_tip) + lastString;
			int position = content.lastIndexOf(lastString);
			SpannableString ss = new SpannableString(content);
			if (ss.length() > position) {
				try {
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)), 
							position, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			return ss;
		}

		/**
		 * Highlights the winner's name plus the next 3 characters, and the punishment plus 1
		 * character, then greys the rest. For example, a winner named Amy at index 0 gets span 0
		 * to 6. A missing winner or loser gives the draw text, with characters 5 to 8 highlighted.
		 * Index errors give an empty string.
		 */
		private SpannableString formatBetResultString(String punish, CCPUserData userInfo) {
			SpannableString ss = null;
			try {
				if (TextUtils.isEmpty(punish) || userInfo == null) {
					ss = new SpannableString("");
					return ss;
				}
				if (!TextUtils.isEmpty(userInfo.first)
						&& !TextUtils.isEmpty(userInfo.loser)
						&& !TextUtils.isEmpty(punish)) {
					String content = getString(R.string.ccp_chat_bet_result_tip, userInfo.first, userInfo.loser, punish);
					ss = new SpannableString(content);
					int position = content.indexOf(userInfo.first);
					if (position != -1 && ss.length() >= position + userInfo.first.length() + 3) {
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)), 
								position, position + userInfo.first.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					position = content.indexOf(punish);
					if (position != -1 && ss.length() >= position + punish.length() + 1) {
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)), 
								position, position + punish.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (position != -1 && ss.length() > position + punish.length() + 1) {
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)), 
								position + punish.length() + 1, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {
					// 平局
					ss = new SpannableString(getString(R.string.ccp_chat_bet_result_draw));
					ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)), 
							5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)), 
							8, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (final StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				ss = new SpannableString("");
			}

			return ss;
		}

	}

	int getFirstMsgListItemBodyTop() {
		return -1;
	}

	/***************************************************** 发送语音功能 ********************************************************/
	private static final int TYPE_VOICE_PLAYING = 0x3;
	// Values of mVoicePlayState.
	private static final int TYPE_VOICE_STOP = 0x4;

	ImageView mVoiceAnimImage;
	AnimationDrawable mVoiceAnimation = null;
	private int mVoicePlayState = TYPE_VOICE_STOP;
	// Adapter position of the message being played; -1 when none.
	private int mPlayPosition = -1;

	/**
	 * 播放语音响应的录音动画
	 * 
	 * @param iView
	 *            语音动画的ImageView
	 * @param url
	 *            播放语音本地路径
	 */
	void viewPlayAnim(final ImageView iView, final String url,
					  final int position) {
		// releaseVoiceAnim stops any current playback and returns its position. If that position
		// is the tapped row, the tap only stops it, so tapping a playing message turns it off.
		int pos = releaseVoiceAnim(position);
		if (pos == position) {
			return;
		}
		mPlayPosition = position;
		try {
			// isLocalAmr only checks that the file exists, and shows a toast when it does not.
			if (!TextUtils.isEmpty(url) && isLocalAmr(url)) {
				if (mVoicePlayState == TYPE_VOICE_STOP) {
					if (!checkeDeviceHelper()) {
						Log4Util.d(TAG, "ViewPlayAnim. 播放语音，未注册运通讯");
						registerCcp();
					} else {
						// The row's drawable must be an AnimationDrawable. It runs while the file
						// plays, and releaseVoiceAnim resets it.
						mVoiceAnimation = (AnimationDrawable) iView
								.getDrawable();
						mVoiceAnimImage = iView;
						CCPAudioManager.getInstance().switchSpeakerEarpiece(
								GroupChatActivity.this, isEarpiece);
						// The second argument is the speaker flag, so it is the inverse of
						// isEarpiece.
						getDeviceHelper().playVoiceMsg(url, !isEarpiece);
						updateVoicePlayModelView(isEarpiece);
						mVoiceAnimation.start();
						mVoicePlayState = TYPE_VOICE_PLAYING;

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateVoicePlayModelView(boolean earpiece) {
		String content = earpiece ? getString(R.string.voice_listen_earpiece)
				: getString(R.string.voice_listen_speaker);
		UIHelper.shortToast(GroupChatActivity.this, content);
	}

	// Stops the animation and restores the row's idle drawable, chosen by which side's image was
	// playing. Then, if a message is playing, it stops playback and returns the played position;
	// otherwise it returns -1. Passing -1 also clears mPlayPosition.
	private int releaseVoiceAnim(int position) {
		Log4Util.d(TAG, "cccccccc. releaseVoiceAnim. position = " + position);
		if (mVoiceAnimation != null) {
			mVoiceAnimation.stop();
			int resId = 0;
			// Setting the anim resource again restores the first frame; an image with any other id
			// gets resource 0.
			if (mVoiceAnimImage.getId() == R.id.voice_chat_recd_tv_l) {
				resId = R.anim.voice_play_from;
			} else if (mVoiceAnimImage.getId() == R.id.voice_chat_recd_tv_r) {
				resId = R.anim.voice_play_to;
			}
			mVoiceAnimImage.setImageResource(resId);
			mVoiceAnimation = (AnimationDrawable) mVoiceAnimImage.getDrawable();
			mVoiceAnimation.stop();
			mVoiceAnimation = null;
			mVoiceAnimImage = null;
		}
		if (position == -1) {
			mPlayPosition = position;
		}
		int pos = -1;
		if (mVoicePlayState == TYPE_VOICE_PLAYING) {
			if (!checkeDeviceHelper()) {
				Log4Util.d(TAG, "releaseVoiceAnim. 播放语音，未注册运通讯");
				registerCcp();
			} else {
				getDeviceHelper().stopVoiceMsg();
				CCPAudioManager.getInstance()
						.resetSpeakerState(GroupChatActivity.this);
				mVoicePlayState = TYPE_VOICE_STOP;
				pos = mPlayPosition;
			}
		}
		return pos;
	}

	// Shows a toast and returns false when the file does not exist.
	boolean isLocalAmr(String url) {
		boolean b = true;
		File file = new File(url);
		if (!file.exists()) {
			Toast.makeText(this, R.string.toast_local_voice_file_does_not_exist, Toast.LENGTH_SHORT).show();
			b = false;
		}
		return b;
	}

	// 提示时间计算
	@SuppressWarnings("deprecation")
	private boolean promptRecordTime() {
		// Treats the first call as the start. From 50 s to 60 s it shows the remaining whole
		// seconds; for example, 52300 ms gives (60000 - 52300) / 1000 = 7. After 60 s it returns
		// false, so the handler stops polling. The toast is built once per recording, with a 50 ms
		// vibration, and updated on later polls.
		if (computationTime == -1) {
			computationTime = SystemClock.elapsedRealtime();
		}
		long subTime = SystemClock.elapsedRealtime() - computationTime;
		if (subTime >= 50000 && subTime <= 60000) {
			if (mRecordTipsToast == null) {
				vibrate(50);
				int tipsTime = (int) ((60000 - subTime) / 1000);
				Log4Util.i(TAG, "The remaining recording time :" + tipsTime);
				mRecordTipsToast = Toast.makeText(getApplicationContext(),
						getString(R.string.chatting_rcd_time_limit, tipsTime),
						Toast.LENGTH_SHORT);
			}
			if (mRecordTipsToast != null) {
				int tipsTime = (int) ((60000 - subTime) / 1000);
				Log4Util.i(TAG, "The remaining recording time :" + tipsTime);
				mRecordTipsToast.setText(getString(R.string.chatting_rcd_time_limit, tipsTime));
				mRecordTipsToast.show();
			}
			return true;
		} else if (subTime >= 60000) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 当前录音状态是否正在录
	 * 
	 * @return {@link #RECORD_NO} {@link #RECORD_ING}
	 */
	public int getRecordState() {
		return mRecordState;
	}

	/**
	 * 设置当前录音状态
	 * 
	 * @param mRecordState
	 *            {@link #RECORD_NO} {@link #RECORD_ING}
	 */
	public void setRecordState(int mRecordState) {
		this.mRecordState = mRecordState;
	}

	// Depends on currentRecName, which the recording thread in onRecordInit sets.
	private File getCurrentVoicePath() {
		File voiceFile = new File(AlarmApplication.getInstance()
				.getVoiceStore(0), "/" + currentRecName);
		return voiceFile;
	}

	// Ends a recording: it measures the recording, rejects it as too short, or sends and stores
	// it. It works only in RECORD_ING and sets RECORD_NO before any UI change, so the handler's
	// end callback and a user stop cannot both send.
	private void doProcesOperationRecordOver(boolean isCancleSend) {
		Log4Util.d(TAG, "cccccccc. doProcesOperationRecordOver. isCancleSend = " + isCancleSend 
				+ ", time = " + System.currentTimeMillis());
		if (getRecordState() == RECORD_ING) {
			Log4Util.d(TAG, "cccccccc. doProcesOperationRecordOver. RECORD_ING, time = " + System.currentTimeMillis());
			boolean isVoiceToShort = false;
			// A recording is too short when the file is missing, the helper is missing, or it
			// lasted under MIX_TIME (1000 ms), for example 800 ms. isRecordAndSend turns off the
			// duration check.
			if (getCurrentVoicePath() != null
					&& new File(getCurrentVoicePath().getAbsolutePath())
							.exists() && checkeDeviceHelper()) {
				recodeTime = getDeviceHelper().getVoiceDuration(
						getCurrentVoicePath().getAbsolutePath());
				if (!isRecordAndSend && recodeTime < MIX_TIME) {
					isVoiceToShort = true;
				}
			} else {
				isVoiceToShort = true;
			}
			setRecordState(RECORD_NO);
			if (mChatFooter != null) {
				// A cancel skips the too-short popup and goes on without sending.
				if (isVoiceToShort && !isCancleSend) {
					mChatFooter.tooShortPopuWindow();
					Log4Util.d(TAG, "cccccccc. doProcesOperationRecordOver. 语音太短, time = " 
										+ System.currentTimeMillis());
					return;
				} else {
					mChatFooter.removePopuWindow();
				}
			}
			if (!isCancleSend) {
				IMChatMessageDetail mVoicechatMessageDetail = IMChatMessageDetail
						.getGroupItemMessage(4, 0, mVoipId);
				mVoicechatMessageDetail.setFilePath(getCurrentVoicePath()
						.getAbsolutePath());
				CCPUserData userInfo = new CCPUserData();
				Account account = Account
						.getInstance(GroupChatActivity.this);
				userInfo.uid = account.getUid();
				userInfo.head = account.getHeadImageResourceName();
				userInfo.name = account.getNickName();
				userInfo.type = 4;
				try {
					// When isRecordAndSend is set or the helper is missing, nothing is sent and
					// the id leaves voiceMessage, but the row is still stored with that id.
					if (!isRecordAndSend  && checkeDeviceHelper()) {// 发送语音
						uniqueId = sendCcpMessage(null, getCurrentVoicePath().getAbsolutePath(),
								EncodeUtil.encode(GsonUtil.toJson(userInfo)));
						Log4Util.d(TAG, "cccccccc. doProcesOperationRecordOver. 发送语音. uniqueId = " + uniqueId 
								+ ", time = " + System.currentTimeMillis());
					} else {
						voiceMessage.remove(uniqueId);
					}

					// The target user's data goes only into the stored copy.
					userInfo.setUserData(mTargetUser);
					mVoicechatMessageDetail.setUserData(GsonUtil.toJson(userInfo));
					mVoicechatMessageDetail.setMessageId(uniqueId);
					mVoicechatMessageDetail.setFileExt("amr");
					CCPSqliteManager.getInstance().insertIMMessage(
							mVoicechatMessageDetail, true);
					notifyGroupDateChange(mVoicechatMessageDetail);
					Log4Util.d(TAG, "cccccccc. doProcesOperationRecordOver. 刷新 list, time = " 
											+ System.currentTimeMillis());
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		recodeTime = 0;
	}

	// Saves mTargetUser, so initialize restores the same contact, and mBetPunish, which
	// onRestoreInstanceState reads back.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!TextUtils.isEmpty(mBetPunish)){
			outState.putString("mBetPunish", mBetPunish);
		}
		outState.putSerializable("mTargetUser", mTargetUser);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("mBetPunish")) {
			mBetPunish = savedInstanceState.getString("mBetPunish");
		}
	}

	// Opens a file. Image MIME types go to ImageViewerActivity with the path in ccp_image.
	// Anything else goes to an ACTION_VIEW intent with the file URI and MIME type, and a failure
	// to start it is only printed.
	void snedFilePrevieIntent(String filePath) {
		Intent intent = new Intent();
		String mime = MimeTypesTools.getMimeType(getApplicationContext(),
				filePath);
		Log4Util.d("snedFilePrevieIntent. file type = " + mime);
		if (!TextUtils.isEmpty(mime) && mime.contains("image")) {
			intent.setClass(this, ImageViewerActivity.class);
			intent.putExtra("ccp_image", filePath);
			startActivity(intent);
		} else {
			try {
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		        intent.setAction(android.content.Intent.ACTION_VIEW);  

		        File f = new File(filePath);  
		        Uri uri = Uri.fromFile(f);  
		        intent.setDataAndType(uri,mime);  
		        startActivity(intent);  
			} catch (Exception e) {
				System.out.println("android.content.ActivityNotFoundException: No Activity found to handle Intent { act=android.intent.action.VIEW dat=file:///mnt/sdcard/xxx typ="+mime+" flg=0x10000000");  
            }
		}
	}

	@Override
	protected void onReceiveBroadcast(Intent intent) {
		super.onReceiveBroadcast(intent);
		if (intent != null) {
			if ("com.voice.demo.INTENT_IM_RECIVE".equals(intent.getAction())
					|| "com.voice.demo.INTENT_DELETE_GROUP_MESSAGE".equals(intent
							.getAction())) {
				if (intent.hasExtra("groupId")) {
					// A message extra is a message id to check for game handling before any
					// reload.
					if (intent.hasExtra("message")) {
						String msgId = intent.getStringExtra("message");
						if (!TextUtils.isEmpty(msgId)) {
							IMChatMessageDetail msg = CCPSqliteManager.getInstance().queryMessageById(mVoipId, msgId);
							if (msg != null) {
								handleBet(msg);
							}
						}
					}
					// justBet marks a broadcast that only carries a game message, so no reload
					// follows.
					if (!intent.hasExtra("justBet")) {
						String groupId = intent.getStringExtra("groupId");
						String msgId = null;// 可以传消息ID过来，就不用查第二次
						if (intent.hasExtra("messageId")) {
							msgId = intent.getStringExtra("messageId");
						}
						// Only broadcasts for this contact or with group id system reload the
						// list. With a messageId the task appends only new messages; without one
						// it reloads the newest page.
						if ((!TextUtils.isEmpty(groupId) && groupId
								.equals(mVoipId)) || "system".equals(groupId)) {
							if (TextUtils.isEmpty(msgId)) {
								new IMListyncTask().execute(mVoipId);
							} else {
								new IMListyncTask().execute(mVoipId, msgId);
							}
						}
					}
				}
			} else if ("com.voice.demo.INTENT_REMOVE_FROM_GROUP".equals(intent
					.getAction())) {
				// Being removed closes the chat screen.
				finish();
			}
		}
	}

	// Handles an incoming game message. Types that isBet rejects are ignored.
	public void handleBet(IMChatMessageDetail iChatMsg) {
		if (iChatMsg == null || !IMChatMessageDetail.isBet(iChatMsg.getMessageType())) {
			return;
		}
		// A start message from the contact makes this side a non-starter and records the round's
		// start time.
		if (iChatMsg.getMessageType() == 1000) {
			PreferenceManager.getInstance(this).putSharedBoolean(
					KEY_START_BET + mVoipId, false);
			PreferenceManager.getInstance(this).putSharedLong(
					KEY_LAST_BET_TIME + mVoipId, System.currentTimeMillis());
		} else if (iChatMsg.isReceiveBet()) {
			try {
				CCPSqliteManager.getInstance().deleteIMMessageByMessageId(
						iChatMsg.getMessageId());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (iChatMsg.mUserData != null) {
				CcpGameHelper.mOtherBet = iChatMsg.mUserData.bet;
			}
			// If this side already chose, the row gets read status 1, the starter works out the
			// result, and the round's keys are removed. Otherwise it gets status 3, which getView
			// shows hidden.
			if (CcpGameHelper.haveSentBetContent(mVoipId)) {// 我方已经选择下注方式
				CCPSqliteManager.getInstance().replaceLastedOthersMsg(mVoipId,
						iChatMsg, 1);
				if (PreferenceManager.getInstance(this).getSharedBoolean(
						KEY_START_BET + mVoipId, false)) {
					Account account = Account.getInstance(this);
					handleBetResult(account);
				}
				PreferenceManager.getInstance(this).removeShare(
						KEY_LAST_BET_TIME + mVoipId);
				PreferenceManager.getInstance(this).removeShare(
						KEY_START_BET + mVoipId);
			} else {// 等待我方选择下注方式
				CCPSqliteManager.getInstance().replaceLastedOthersMsg(mVoipId,
						iChatMsg, 3);
			}
		} else if (iChatMsg.getMessageType() == 10000) {
			PreferenceManager.getInstance(this).removeShare(
					KEY_LAST_BET_TIME + mVoipId);
			PreferenceManager.getInstance(this).removeShare(
					KEY_START_BET + mVoipId);
		}
	}

}
