/*
 * Splash screen that stays up at least two seconds, then opens the guide, the lock screen or the
 * main screen and finishes. Meanwhile it syncs feedback, sets the API and CDN base URLs in
 * Constants.Url from stored hosts, and asks the server for current hosts. A changed answer is
 * stored and the URLs are rebuilt. Third-party services are registered once that request succeeds
 * or fails.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ServerHost;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.hisun.phone.core.voice.util.Log4Util;
import com.umeng.fb.FeedbackAgent;

public class WelcomeActivity extends Activity {
	private final long MIN_STAY_TIME = 2 * 1000;
	private long mEnterTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		initServer();
		mEnterTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				jumpToMainActivity();
			}
		}).start();
	}

	private void jumpToMainActivity() {
		// Sleeps only the rest of the two seconds: entered at time T and checked at T+300 ms, it
		// sleeps 1700 ms; past the mark it goes on at once. This runs on the thread started in
		// onCreate, not the UI thread.
		if (mEnterTime + MIN_STAY_TIME > System.currentTimeMillis()) {
			try {
				Thread.sleep(mEnterTime + MIN_STAY_TIME - System.currentTimeMillis());
			} catch (Exception e) {
			}
		}
		
		// The guide comes first. Otherwise a stored password routes through the lock screen, or
		// else the user goes straight to main.
		if (GuideHelper.isGuide("guide_welcome")) {
			GuideActivity.launch(this);
		} else if (StringUtil.isNotEmpty(Settings.getInstance(this).getPassword())) {
			LockActivity.launch(this);
		} else {
			MainActivity.launch(this);
		}
		finish();
	}
	
	private void initServer() {
		Constants.Url.BASE = PreferenceManager.getInstance(AlarmApplication.getInstance())
				.getSharedString("key_server_host",Constants.Url.BASE_HOST) + "/s/api?";
		String serverType = "";
		Log4Util.d("initServer. server type = " + serverType);
		CacheManager.getInstance(AlarmApplication.getInstance()).register(0,
				ApiRequest.getServerRequest(serverType), new OnCacheListener() {
					@Override
					public void onCacheSuccess(int id, RequestInfo request,
							Object result) {
						Item<ServerHost> item = GsonUtil.fromJson((String)result, new TypeToken<Item<ServerHost>>() {}.getType());
						boolean needInitHost = false;
						// 更新Host
						if (item != null && item.result != null) {
							if (!TextUtils.isEmpty(item.result.mHost)
									&& !Constants.Url.BASE_HOST
											.equals("http://" + item.result.mHost)) {
								PreferenceManager
										.getInstance(
												AlarmApplication
														.getInstance())
										.putSharedString(
												"key_server_host",
												"http://" + item.result.mHost);
								needInitHost = true;
							}

							if (!TextUtils.isEmpty(item.result.mCdnHost)
									&& !Constants.Url.BASE_CDN_HOST
											.equals("http://"
													+ item.result.mCdnHost)) {
								PreferenceManager
										.getInstance(
												AlarmApplication
														.getInstance())
										.putSharedString(
												"key_server_cdn_host",
												"http://" + item.result.mCdnHost);
								needInitHost = true;
							}

							// Rebuilds the URLs from the newly stored hosts; the initHost call at
							// the end of initServer also runs with whatever was stored then.
							if (needInitHost) {
								initHost();
							}
						}
						// Third-party registration runs on both success and failure, so it always
						// waits for the server reply.
						AlarmApplication.getInstance()
									.registerThirdPartService();
					}

					@Override
					public void onCacheFailed(int id, RequestInfo request,
							CacheException e) {
						Log4Util.d("initServer. error = " + e.getMessage());
						AlarmApplication
								.getInstance().registerThirdPartService();
					}
				});
		initHost();
	}

	/**
	 * Each URL is the stored host, or the default, plus a fixed path: an API host H gives BASE H +
	 * "/s/api?", and a CDN host C gives images at C + "/s/img/".
	 */
	private void initHost() {
		String baseHost = PreferenceManager.getInstance(
				AlarmApplication.getInstance()).getSharedString(
				"key_server_host", Constants.Url.BASE_HOST);
		Constants.Url.BASE = baseHost + "/s/api?";
		String baseCndHost = PreferenceManager.getInstance(
				AlarmApplication.getInstance()).getSharedString(
				"key_server_cdn_host",
				Constants.Url.BASE_CDN_HOST);
		Constants.Url.AUDIO = baseCndHost + "/s/audio/";
		Constants.Url.IMAGE = baseCndHost + "/s/img/";
		Constants.Url.VIDEO = baseCndHost + "/s/video/";
		Constants.Url.EMOJI_HONEY_DOWNLOAD_URL = baseCndHost + "/download/emoji/honey.zip";
		Constants.Url.EMOJI_ALARM_DOWNLOAD_URL = baseCndHost + "/download/emoji/alarm.zip";
	}
}
