/*
 * Builds the settings screen, whose rows manage the app lock password, the server-side push and
 * push-sound options, cache clearing, an update check, the store page and logout. The push rows
 * never flip their toggles on click. Instead the wanted value rides in RequestInfo.mObject through
 * the cache manager, and only onCacheSuccess applies it to the toggle and to Settings, while
 * onCacheFailed just shows a toast. onResume re-reads Settings each time the screen returns, so
 * changes made in LockSetupActivity show up. A loading dialog shown before a request or update
 * check is closed in the matching callback.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ui.activity.FeedbackActivity;
import com.lannovo.alarm.ui.activity.LockSetupActivity;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class SettingFragment extends BaseFragment {

	/**
	 * Request ids for the cache manager, matched again in onCacheSuccess and onCacheFailed; any
	 * other id is handed to BaseFragment.
	 */
	private final int REQUEST_ID_SETTING_PUSH_MESSAGE = 1;
	private final int REQUEST_ID_SETTING_PUSH_MESSAGE_SOUND = 2;

	private ToggleButton mEnablePasswordToggle;
	private ToggleButton mEnableMessagePushToggle;
	private ToggleButton mEnableMessagePushSoundToggle;

	private View mLogoutButton;
	private View mModifyPasswordView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);

		mEnablePasswordToggle = (ToggleButton) rootView.findViewById(R.id.enable_password_toggle);
		rootView.findViewById(R.id.enable_password_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a password stored, a tap clears it at once; without one, it opens
				// LockSetupActivity, and the toggle turns on only when onResume later finds a
				// non-empty password.
				if (mEnablePasswordToggle.isChecked()) {
					Settings.getInstance(getActivity()).setPassword(null);
					mEnablePasswordToggle.setChecked(false);
					mModifyPasswordView.setVisibility(View.GONE);
				} else {
					LockSetupActivity.launch(v.getContext());
				}
			}
		});
		mModifyPasswordView = rootView.findViewById(R.id.modify_password_root);
		mModifyPasswordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing is offered only while a password is set, matching the row's visibility
				// that onResume keeps in step with the toggle.
				if (mEnablePasswordToggle.isChecked()) {
					LockSetupActivity.launchEdit(v.getContext());
				}
			}
		});

		mEnableMessagePushToggle = (ToggleButton) rootView.findViewById(R.id.enable_push_message_toggle);
		rootView.findViewById(R.id.enable_push_message_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays up until onCacheSuccess or onCacheFailed dismisses it.
				showLoadingDialog();
				// Asks for the opposite of the current state, e.g. a checked toggle sends "0" with
				// enable false; the toggle keeps its old state until the server confirms.
				boolean enable = !mEnableMessagePushToggle.isChecked();
				RequestInfo requestInfo = ApiRequest.getSettingRequest(ApiRequest.SettingType.MSG_PUSH, enable ? "1" : "0");
				// The requested boolean travels with this RequestInfo and is read back in
				// onCacheSuccess, which receives the same object.
				requestInfo.mObject = enable;
				getCacheManager().register(REQUEST_ID_SETTING_PUSH_MESSAGE, requestInfo, SettingFragment.this);
			}
		});

		mEnableMessagePushSoundToggle = (ToggleButton) rootView.findViewById(R.id.enable_push_message_sound_toggle);
		rootView.findViewById(R.id.enable_push_message_sound_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoadingDialog();
				boolean enable = !mEnableMessagePushSoundToggle.isChecked();
				RequestInfo requestInfo = ApiRequest.getSettingRequest(ApiRequest.SettingType.MSG_PUSH_SOUND, enable ? "1" : "0");
				requestInfo.mObject = enable;
				getCacheManager().register(REQUEST_ID_SETTING_PUSH_MESSAGE_SOUND, requestInfo, SettingFragment.this);
			}
		});

		rootView.findViewById(R.id.feedback_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackActivity.launch(v.getContext());
			}
		});

		rootView.findViewById(R.id.xieyi_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		rootView.findViewById(R.id.clear_cache_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes cache directories and image caches on a background thread, with a
				// loading dialog around the work.
				new AsyncTask<Void, Void, Void>() {

					private Dialog mLoadingDialog;

					@Override
					protected void onPreExecute() {
						// Failures showing the dialog, e.g. when getActivity() is null, are
						// swallowed so the clearing still runs.
						try {
							mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
							mLoadingDialog.show();
						} catch (Exception e) {
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						// getActivity() is null once the fragment is detached, so the app cache
						// dir is skipped then, while the Constants.Path.CACHE directory and the
						// other caches are cleared regardless.
						if (getActivity() != null) {
							FileUtil.deleteFile(getActivity().getCacheDir());
						}
						FileUtil.deleteFile(new File(Constants.Path.CACHE));
						getCacheManager().cleanCache(null, null);
						ImageLoader.getInstance().clearMemoryCache();
						ImageLoader.getInstance().clearDiscCache();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							// mLoadingDialog is null if onPreExecute failed, and the catch covers
							// that too.
							mLoadingDialog.dismiss();
							mLoadingDialog = null;
						} catch (Exception e) {
						}
						UIHelper.shortToast(getActivity(), R.string.toast_clear_cache_success);
					}

				}.execute();
			}
		});

		rootView.findViewById(R.id.checkupdate_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoadingDialog();

				// Checks on any network and disables the library's own popup, so the result
				// reaches mUpdateListener, which closes the dialog shown above.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(mUpdateListener);
				UmengUpdateAgent.forceUpdate(getActivity());
			}
		});

		rootView.findViewById(R.id.haoping_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Opens this package's page through the market: scheme; if nothing can handle
					// it, startActivity throws and a failure toast is shown instead.
					Uri uri = Uri.parse("market://details?id=" + v.getContext().getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					v.getContext().startActivity(intent);
				} catch (Exception e) {
					UIHelper.shortToast(v.getContext(), R.string.setting_support_toast_failure);
				}
			}
		});

		mLogoutButton = rootView.findViewById(R.id.btn_logout);
		mLogoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the button is hidden here; it comes back when setupViews runs again and
				// finds the account logged in.
				Account.getInstance(v.getContext()).logout();
				mLogoutButton.setVisibility(View.GONE);
				UIHelper.shortToast(v.getContext(), R.string.toast_logout);
			}
		});
		// The initial visibility follows the current login state.
		if (Account.getInstance(getActivity()).isLogin()) {
			mLogoutButton.setVisibility(View.VISIBLE);
		} else {
			mLogoutButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Result of forceUpdate. It closes the loading dialog and then acts on the status: 0 passes
	 * updateInfo to the update dialog, 1 shows the latest-version toast followed by 'V' and
	 * version_name, and any other status shows a failure toast.
	 */
	private UmengUpdateListener mUpdateListener = new UmengUpdateListener() {

		@Override
		public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
			dismissLoadingDialog();
			switch (updateStatus) {
			case 0: // has update
				UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
				break;
			case 1: // has no update
				UIHelper.shortToast(getActivity(), getString(R.string.setting_checkupdate_toast_latest) + 'V' + getString(R.string.version_name));
				break;
			default:
				UIHelper.shortToast(getActivity(), R.string.setting_checkupdate_toast_failure);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The password counts as enabled when the stored value is non-empty, and the modify row is
		// visible only in that case.
		mEnablePasswordToggle.setChecked(StringUtil.isNotEmpty(Settings.getInstance(getActivity()).getPassword()));
		if (mEnablePasswordToggle.isChecked()) {
			mModifyPasswordView.setVisibility(View.VISIBLE);
		} else {
			mModifyPasswordView.setVisibility(View.GONE);
		}
		// Push toggles show the values onCacheSuccess last saved to Settings.
		mEnableMessagePushToggle.setChecked(Settings.getInstance(getActivity()).isEnableMessagePush());
		mEnableMessagePushSoundToggle.setChecked(Settings.getInstance(getActivity()).isEnableMessagePushSound());
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
		dismissLoadingDialog();
		if (requestId == REQUEST_ID_SETTING_PUSH_MESSAGE) {
			// enable is null only if mObject was never set, and then neither the toggle nor
			// Settings is touched.
			Boolean enable = (Boolean) requestInfo.mObject;
			if (enable != null) {
				mEnableMessagePushToggle.setChecked(enable);
				// The toggle is set first and Settings is written from it, so the saved value
				// equals the confirmed request.
				Settings.getInstance(getActivity()).setEnableMessagePush(mEnableMessagePushToggle.isChecked());
			}
		} else if (requestId == REQUEST_ID_SETTING_PUSH_MESSAGE_SOUND) {
			Boolean enable = (Boolean) requestInfo.mObject;
			if (enable != null) {
				mEnableMessagePushSoundToggle.setChecked(enable);
				Settings.getInstance(getActivity()).setEnableMessagePushSound(mEnableMessagePushSoundToggle.isChecked());
			}
		} else {
			super.onCacheSuccess(requestId, requestInfo, response);
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
		// Dismissed before branching, so forwarded requests clear the dialog too; on failure the
		// toggle keeps its previous state.
		dismissLoadingDialog();
		if (requestId == REQUEST_ID_SETTING_PUSH_MESSAGE) {
			UIHelper.shortToast(getActivity(), R.string.toast_setting_failure);
		} else if (requestId == REQUEST_ID_SETTING_PUSH_MESSAGE_SOUND) {
			UIHelper.shortToast(getActivity(), R.string.toast_setting_failure);
		} else {
			super.onCacheFailed(requestId, requestInfo, error);
		}
	}

}
