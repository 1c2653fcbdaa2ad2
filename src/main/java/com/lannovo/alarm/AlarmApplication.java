/*
 * Sets up the app's shared services when the process starts: the request cache, server settings,
 * the image loader, a location request and the video recorder's cache folder. Server settings come
 * back later through a cache listener, so getAlarmRingTime and getAlarmGuideRing use fixed
 * defaults until that response has been parsed. Each location fix is stored in Account and, for a
 * logged-in user, triggers a position update request. Radio playback goes through an inner
 * PlayerEngine that keeps the current Play here. It forwards calls to the service engine once one
 * is set through setServiceRadioPlayerEngine, and otherwise starts RadioPlayerService with an
 * action intent. The class also keeps a static message map by store id, creates the voice and
 * image folders on first use, and reads device identifiers to build a user-agent string.
 */
package com.lannovo.alarm;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheConfig;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.DataTranslatorImpl;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.lannovo.alarm.location.MyLocation;
import com.lannovo.alarm.location.MyLocationManager;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.media.PlayerEngine;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.ServerSetting;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.service.RadioPlayerService;
import com.lannovo.alarm.util.CacheOnlyImageDownloader;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;
import com.hisun.phone.core.voice.Build;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.yixia.camera.VCamera;
import com.yixia.camera.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AlarmApplication extends Application {
	/**
	 * Assigned at the start of onCreate, before super and the setup calls, so getInstance()
	 * returns null only before the application is created.
	 */
	private static AlarmApplication sInstance;

	private File mVoiceStore;
	private File mImageStore;
	
	/**
	 * Created in onCreate only if still null, so a list assigned earlier is kept.
	 */
	public static ArrayList<String> interphoneIds=null;

	// 服务端配置，包含闹铃界面的持续时间。
	private ServerSetting mServerSetting;

	public static AlarmApplication getInstance() {
		return sInstance;
	}
	
	/** 消息体 */
	public static HashMap<String, InstanceMsg> rMediaMsgList = new HashMap<String, InstanceMsg>();

	@Override
	public void onCreate() {
		// Set first so any setup step or callback that calls getInstance() already gets this
		// object.
		sInstance = this;
		super.onCreate();
		
		// Must run before setupSetting, which registers a request through CacheManager and needs
		// the translators and expiry times set here.
		setupCache();
		setupSetting();
		setupImageLoader();
		setupLocation();
		// Any Throwable from the recorder setup is only logged, so the interphone list and the
		// preference cleanup below still run.
		try {
			setupVideoRecorder();
		} catch (Throwable e) {
			MyLog.logE(e.getMessage(), e);
		}
		
		if(interphoneIds==null){
			interphoneIds=new ArrayList<String>();
		}
		// Clears the "is_kick_off" flag on every process start.
		PreferenceManager.getInstance(this).removeShare("is_kick_off");
	}

	private void setupSetting() {
		// Uses request id 0. The response string is parsed by ApiResponse.getServerSetting. On
		// failure, or when the parsed result is null, mServerSetting keeps its old value, which is
		// null if nothing was loaded yet.
		CacheManager.getInstance(this).register(0, ApiRequest.getSettingRequest(), new OnCacheListener() {

			@Override
			public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
				Item<ServerSetting> item = ApiResponse.getServerSetting((String) response);
				if (item != null && item.result != null) {
					mServerSetting = item.result;
				}
			}

			@Override
			public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
			}
		});
	}

	public long getAlarmRingTime() {
		// alarmDuration is in seconds and is multiplied by 1000L in long arithmetic. For example,
		// 300 gives 300000 ms. With no setting loaded, the result is 10*60*1000 = 600000 ms.
		return mServerSetting != null ? mServerSetting.alarmDuration * 1000L : 10 * 60 * 1000;
	}

	/**
	 * 获取新手指引闹铃铃声
	 * @param sex 用户性别。
	 * 如果没有从服务端获取，则使用默认铃声。
	 */
	public Ring getAlarmGuideRing(String sex) {
		// Only "M" takes the male branch; any other value takes the female branch. The server's
		// ring is returned as the shared object. The fallback is a new Ring built on each call, so
		// changing it does not affect later calls.
		Ring defaultRing = null;
		if (StringUtil.equals(sex, "M")) {
			if (mServerSetting != null && mServerSetting.experienceSubjectForMale != null) {
				defaultRing = mServerSetting.experienceSubjectForMale;
			} else {
				defaultRing = new Ring();
				defaultRing.mRingId = "68";
				defaultRing.mTitle = "大兄弟起床了";
				defaultRing.mUserId = "10015";
				defaultRing.mResourceType = "V";
				defaultRing.mResourceName = "92638088dcb1930165df810909f3be62";
				User user = new User();
				user.mUserId = "10015";
				user.mNickName = "示例用户";
				defaultRing.mUser = user;
			}
		} else {
			if (mServerSetting != null && mServerSetting.experienceSubjectForFemale != null) {
				defaultRing = mServerSetting.experienceSubjectForFemale;
			} else {
				defaultRing = new Ring();
				defaultRing.mRingId = "67";
				defaultRing.mTitle = "女汉子也有春天哦！";
				defaultRing.mUserId = "10015";
				defaultRing.mResourceType = "V";
				defaultRing.mResourceName = "e72949bc280d3725c938fdd69ba00c78";
				User user = new User();
				user.mUserId = "10015";
				user.mNickName = "示例用户";
				defaultRing.mUser = user;
			}
		}
		return defaultRing;
	}

	private void setupCache() {
		// Both API and image entries expire after 60*60*1000 = 3600000 ms. The translators go onto
		// the CacheManager singleton before setupSetting registers the first request.
		CacheConfig.setAuthority("com.lannovo.alarm.cache");
		CacheConfig.setCacheTimeForApi(60 * 60 * 1000L);
		CacheConfig.setCacheTimeForImg(60 * 60 * 1000L);
		CacheManager.getInstance(this).setUrlTranslator(new UrlTranslatorImpl());
		CacheManager.getInstance(this).setDataTranslator(new DataTranslatorImpl());
	}

	/**
	 * Uses reduced thread priority and LIFO order, so the image requested last loads first. Disk
	 * files are named by an MD5 of the URI, the disk cache is capped at 500 files, and downloads
	 * go through CacheOnlyImageDownloader.
	 */
	public void setupImageLoader() {
		final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(500)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new CacheOnlyImageDownloader(this));
		final ImageLoaderConfiguration config = builder.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Created when the object is constructed, so it already exists when setupLocation attaches it.
	 * A null location is ignored, so mLocation keeps the last non-null fix.
	 */
	private MyLocationManager.OnLocationListener mOnLocationListener = new MyLocationManager.OnLocationListener() {
		@Override
		public void onReceiveLocation(MyLocation location) {
			if (location != null) {
				mLocation = location;
				
				Account.getInstance(AlarmApplication.this).setLocation(mLocation.getLatitude(), mLocation.getLongitude());
				
				// 定位位置成功，如果登录，更新服务端位置
				if (Account.getInstance(AlarmApplication.this).isLogin()) {
					// Fire-and-forget: the listener is null, so the result is not handled. The
					// coordinates are saved to Account just above, before this request is
					// registered.
					CacheManager.getInstance(AlarmApplication.this).register(0,
							ApiRequest.getUserUpdatePositionRequest(), null);
				}
			}
		};
	};
	private MyLocation mLocation;
	private MyLocationManager mLocationManager;

	private void setupLocation() {
		mLocationManager = new MyLocationManager(this);
		mLocationManager.setOnLocationListener(mOnLocationListener);
		// Asks for location once at startup; onTerminate stops the request.
		mLocationManager.requestLocation();
	}

	@SuppressLint("SdCardPath")
	private void setupVideoRecorder() {
		// 设置拍摄视频缓存路径
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String filePath = "";
		// On ZTE devices with no DCIM folder, "/sdcard/" in the path becomes "/sdcard-ext/". For
		// example, "/sdcard/DCIM" becomes "/sdcard-ext/DCIM/Camera/CXWX_Video/". Other devices
		// always use the DCIM folder.
		if (DeviceUtils.isZte()) {
			if (dcim.exists()) {
				filePath = dcim + "/Camera/CXWX_Video/";
			} else {
				filePath = dcim.getPath().replace("/sdcard/", "/sdcard-ext/") + "/Camera/CXWX_Video/";
			}
		} else {
			filePath = dcim + "/Camera/CXWX_Video/";
		}
		// 删除缓存视频
		File file = new File(filePath);
		// Deletes the folder's direct children on each start. listFiles returns null if the path
		// is not a directory or cannot be read, and then nothing is deleted.
		if (null != file && file.exists()) {
			File[] listFiles = file.listFiles();
			if (null != listFiles && listFiles.length > 0) {
				for (File mFile : listFiles) {
					if (null != mFile) {
						FileUtil.deleteFile(mFile);
					}

				}
			}
		}
		// Makes sure the folder exists before VCamera gets its path; the mkdirs result is ignored.
		file.mkdirs();
		VCamera.setVideoCachePath(filePath);
		// 开启调试模式
		VCamera.setDebugMode(true);
		// 初始化拍摄SDK
		VCamera.initialize(this);
	}
	
	/**
	 * 注册推送
	 */
	public void registerThirdPartService() {
		// CcpDaemonService starts only for a logged-in user. XG registration happens in both
		// cases, and with an empty account it uses the registerPush overload that takes no
		// account.
		boolean isLogin = Account.getInstance(this).isLogin();
		if (isLogin) {
			Log4Util.d("AlarmApplication", "onCreate. App 启动时已登录，注册运通讯服务");
			CcpDaemonService.launch(this);
		}
		String account = isLogin ? Account.getInstance(this).getUid() : "";
		registerXg(account); //注册信鸽推送
	}
	
	/**
	 * 注册设备，失败时最多重试3次
	 */
	public static void registerXg(final String account) {
		Log4Util.d("registerXg. account = " + account);
		// Push SDK debug output follows BuildConfig.DEBUG.
		XGPushConfig.enableDebug(getInstance(), BuildConfig.DEBUG);
		XGIOperateCallback callback = new XGIOperateCallback() {
			// Each registerXg call creates a new callback, so the count starts at 0 every time.
			// Retries reuse this same object, so the count carries over. Because of the
			// post-increment, counts 0, 1 and 2 pass the check: three retries, and the fourth
			// failure stops.
			private int mCurrCount = 0;
			
			@Override
			public void onSuccess(Object data, int flag) {
				Log4Util.d("registerXg. 注册成功. data = " + data);
				Account acc = Account.getInstance(getInstance());
				if (data != null && acc.isLogin()) {
					// Uses request id 255. The token is sent only if the user is still logged in
					// when registration succeeds, and the uid fills both of the first two
					// arguments.
					CacheManager.getInstance(getInstance()).register(255,
							ApiRequest.getXgTokenRequest(acc.getUid(), acc.getUid(), (String) data), null);
				}
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log4Util.d("registerXg. 注册失败， current count = " + mCurrCount);
				if (mCurrCount++ < 3) {
					if (!TextUtils.isEmpty(account)) {
						XGPushManager.registerPush(getInstance(), account, this);
					} else {
						XGPushManager.registerPush(getInstance(), this);
					}
				}
			}
		};
		if (!TextUtils.isEmpty(account)) {
			XGPushManager.registerPush(getInstance(), account, callback);
		} else {
			XGPushManager.registerPush(getInstance(), callback);
		}
	}

	public MyLocation getLocation() {
		return mLocation;
	}

	@Override
	public void onTerminate() {
		if (mLocationManager != null) {
			mLocationManager.stopRequest();
		}
		super.onTerminate();
	}

	/**
	 * Synchronized lazy creation, so concurrent callers all get the same IntentPlayerEngine.
	 */
	public synchronized PlayerEngine getRadioPlayerEngineInterface() {
		if (mIntentRadioPlayerEngine == null) {
			mIntentRadioPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentRadioPlayerEngine;
	}
	
	/**
	 * Until this is set, IntentPlayerEngine reports not playing, drops pause, and sends play, stop
	 * and listener changes as intents.
	 */
	public void setServiceRadioPlayerEngine(PlayerEngine playerEngine) {
		mServiceRadioPlayerEngine = playerEngine;
	}
	
	public void setRadioPlayerEngineListener(PlayerEngineListener l) {
		// through the engine, so a player service already running takes the new listener
		getRadioPlayerEngineInterface().setListener(l);
	}
	
	/**
	 * Returns the listener last stored by IntentPlayerEngine.setListener.
	 */
	public PlayerEngineListener fetchRadioPlayerEngineListener() {
		return mRadioPlayerEngineListener;
	}
	
	public void setPlay(Play play) {
		mPlay = play;
	}
	
	public Play fetchRadioPlay() {
		return mPlay;
	}
	
	/**
	 * The current Play stays in the application, so it outlives the service. Calls go straight to
	 * mServiceRadioPlayerEngine when it is set; otherwise some calls become startService intents.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		@Override
		public Play getPlay() {
			return mPlay;
		}

		@Override
		public boolean isPlaying() {
			return mServiceRadioPlayerEngine == null ? false : mServiceRadioPlayerEngine.isPlaying();
		}

		@Override
		public void openPlay(Play play) {
			// mPlay is updated even with no service engine, so a later play() or a service reading
			// fetchRadioPlay sees the new item.
			mPlay = play;
			if (mServiceRadioPlayerEngine != null) {
				mServiceRadioPlayerEngine.openPlay(mPlay);
			}
		}

		@Override
		public void pause() {
			// With no service engine, pause does nothing; unlike play, it sends no intent.
			if (mServiceRadioPlayerEngine != null) {
				mServiceRadioPlayerEngine.pause();
			}
		}

		@Override
		public void play() {
			if (mServiceRadioPlayerEngine != null) {
				// Syncs the Play first so the service plays the application's current item.
				updatePlay();
				mServiceRadioPlayerEngine.play();
			} else {
				// With no engine, RadioPlayerService is started with action "play"; the item to
				// play stays in mPlay.
				startAction("play");
			}
		}

		/**
		 * 同步当前引擎的Play对象。
		 */
		private void updatePlay() {
			if (mServiceRadioPlayerEngine != null) {
				if (mServiceRadioPlayerEngine.getPlay() != getPlay()) {
					// The check compares references, so an equal but distinct Play object is still
					// reopened.
					mServiceRadioPlayerEngine.openPlay(getPlay());
				}
			}
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mRadioPlayerEngineListener = playerEngineListener;
			// Sends an intent when a service engine exists or the new listener is non-null.
			// Clearing the listener while no service is running sends nothing.
			if (mServiceRadioPlayerEngine != null || mRadioPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void stop() {
			// Always goes through an intent, even when a service engine is set, so stop can start
			// the service.
			startAction("stop");
		}
		
		/**
		 * 启动服务并设置动作
		 */
		private void startAction(String action) {
			// An explicit intent carrying only the action string; repeated startService calls go
			// to the running service instance.
			Intent intent = new Intent(AlarmApplication.this, RadioPlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
	}
	
	private PlayerEngineListener mRadioPlayerEngineListener;
	
	private PlayerEngine mServiceRadioPlayerEngine;
	
	private PlayerEngine mIntentRadioPlayerEngine;
	
	// user to control play
	private Play mPlay;
	
	boolean isChecknet = false;
	
	public boolean isChecknet() {
		return isChecknet;
	}

	public void setChecknet(boolean isChecknet) {
		this.isChecknet = isChecknet;
	}

	public String getUser_Agent(){
		// Builds "Android;<OS release>;3.6.4;<library version>;<brand>-<model>;<device
		// no>;<millis>;". The trailing timestamp makes each call's string different.
		String User_Agent= "Android;"//OS
				+ getOSVersion()//版本
				+";3.6.4;"
				+Build.LIBVERSION.FULL_VERSION//即通讯库
				+";"+getVendor()+"-"+getDevice()+";";
		User_Agent += getDevicNO()+";"+System.currentTimeMillis()+";";
		Log4Util.d("AlarmApplication", "User_Agent : "+User_Agent);
		return User_Agent;
	}
	
	public  String getDevicNO(){
		// Uses the telephony device id first, then the Wi-Fi MAC, and a single space when both are
		// null or empty.
		return !TextUtils.isEmpty(getDeviceId_2())?getDeviceId_2(): !TextUtils.isEmpty(getMacAddress())?getMacAddress():" ";
	}
	
	/**
	 *  MAC Address
	 */
	public String getMacAddress() {
		// Returns null when there is no Wi-Fi service, no connection info, or no MAC.
		WifiManager wifiMan = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null && wifiInf.getMacAddress() != null) {
				return wifiInf.getMacAddress();
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * DeviceId
	 */
	public String getDeviceId_2(){
		TelephonyManager telephonyManager=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return  telephonyManager != null ? telephonyManager .getDeviceId():null;
	}

	public String getDevice(){
		return android.os.Build.MODEL;
	}
	
	public String getVendor(){
		return android.os.Build.BRAND;
	}
	
	public String getOSVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	 public InstanceMsg getMediaData(String storeId) {
			InstanceMsg mediaMsg = null;
			// A null storeId returns null without looking in the map.
			if (storeId != null) {
				mediaMsg = rMediaMsgList.get(storeId);
			}
			return mediaMsg;
		}

		public void putMediaData(String storeId, InstanceMsg data) {
			// A null key or value is ignored, so this method never stores null entries.
			if (storeId != null && data != null) {
				rMediaMsgList.put(storeId, data);
			}
		}

		public void removeMediaData(String storeId) {
			if (storeId != null) {
				rMediaMsgList.remove(storeId);
			}
		}
		
		public HashMap<String, InstanceMsg> getMediaMsgList() {
			// Returns the live static map, so changes a caller makes are seen everywhere.
			return rMediaMsgList;
		}
		
		public void initFileStore() {
			// Without external storage, shows a toast and returns, leaving both stores unchanged.
			if (!CCPUtil.isExistExternalStore()) {
				Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
				return;
			}
			// The image folder is checked first; if it cannot be created, the method returns
			// before the voice folder. Both fields are assigned only when both folders exist.
			File newFile = new File(Constants.Path.CCP_IMAGE);
			boolean bool = newFile.exists();
			if (!bool) {
				bool = newFile.mkdirs();
				if (!bool) {
					return;
				}
			}
			File voiceFile = new File(Constants.Path.CCP_VOICE);
			bool = voiceFile.exists();
			if (!bool) {
				bool = voiceFile.mkdirs();
				if (!bool) {
					return;
				}
			}
			mVoiceStore = voiceFile;
			mImageStore = newFile;
		}

		public File getVoiceStore(int type) {
			// Type 0 selects voice and any other value selects image. A missing or deleted folder
			// triggers initFileStore, and the result can still be null if that fails.
			if (type == 0) {
				if (mVoiceStore == null || !mVoiceStore.exists()) {
					initFileStore();
				}
				return mVoiceStore;
			} else {
				if (mImageStore == null || !mImageStore.exists()) {
					initFileStore();
				}
				return mImageStore;
			}
		}
		
		public int getVersionCode() {
			// Falls back to 1 when the package lookup fails; getVersionName falls back to "".
			int versionCode =1;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionCode;
		}

		public String getVersionName() {
			String versionName = "";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}
	
	/**
	 * 设置某用户头像回调接口。
	 */
	public void setOnUserHeadSelectListener(OnUserHeadSelectListener l) {
		// Holds only one listener: a new one replaces the previous one, and null clears it.
		mOnUserHeadSelectListener = l;
	}
	
	public OnUserHeadSelectListener getOnUserHeadSelectListener() {
		return mOnUserHeadSelectListener;
	}
	
	private OnUserHeadSelectListener mOnUserHeadSelectListener;
	
	public interface OnUserHeadSelectListener {
		void onSelect(String headUrl);
	}
}
