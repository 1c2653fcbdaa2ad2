/*
 * Drives third-party login through QQ Zone, Sina Weibo or WeChat, then registers the resulting
 * account with the backend. Each start*Login method authorizes through MyAuthorization. On success
 * it fills a new AccountInfo with a login type code, token, expiry and uid. userinfo then adds
 * profile details to that same object, and registryUser sends it through the cache manager. The
 * reply arrives in onCacheSuccess or onCacheFailed under REQUEST_ID_REGISTRY. On success the
 * account is stored and the subclass hook onLoginComplete runs. Because mAccountInfo is shared
 * across these asynchronous steps, userinfo and registryUser depend on a successful authorization
 * having set it first.
 */
package com.lannovo.alarm.ui.fragment;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.auth.AuthUser;
import com.lannovo.alarm.auth.AuthUserDetail;
import com.lannovo.alarm.auth.AuthorizationListener;
import com.lannovo.alarm.auth.MyAuthorization;
import com.lannovo.alarm.auth.SocialPlatform;
import com.lannovo.alarm.auth.UserInfoListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.UIHelper;

public abstract class BaseLoginFragment extends BaseFragment {

	/**
	 * Request id that marks the registration reply in the cache callbacks; replies with any other
	 * id go to the superclass.
	 */
	private static final int REQUEST_ID_REGISTRY = -1;

	/**
	 * Built when authorization succeeds and completed with profile data. registryUser and
	 * Account.login read it, and the next successful authorization replaces it.
	 */
	private AccountInfo mAccountInfo;

	/** QQ空间登录 */
	public void startQQZoneLogin() {
		MyAuthorization.getInstance(getActivity()).authorize(getActivity(),
				SocialPlatform.QZONE, new AuthorizationListener() {

					@Override
					public void onSuccess(AuthUser result) {
						MyLog.logD("qqzone login onSuccess. id="
								+ result.getId() + ",expired="
								+ result.getExpiresTime());

						// A new object on each success, so profile fields from an earlier login
						// are not carried into this one.
						mAccountInfo = new AccountInfo();
						// Login type code for QQ Zone. Sina Weibo uses 2 and WeChat uses 4; the
						// rest of the fields are filled the same way for all three.
						mAccountInfo.mLoginType = 3;
						mAccountInfo.mToken = result.getAccessToken();
						mAccountInfo.mExpired = result.getExpiresTime();
						mAccountInfo.mUid = result.getId();

						userinfo(SocialPlatform.QZONE);
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						MyLog.logD("qqzone login onFailure. errorCode="
								+ errorCode + ",errorMessage=" + errorMessage);

						// Authorization failure ends the flow here with a toast. No loading dialog
						// has been shown yet, so there is none to dismiss.
						UIHelper.shortToast(getActivity(),
								R.string.login_toast_login_failure);
					}

					@Override
					public void onCancel() {
						// A cancel is only logged: no toast appears and registration does not
						// start.
						MyLog.logD("qqzone login onCancel");
					}
				});
	}

	public void startSinaWeiboLogin() {
		MyAuthorization.getInstance(getActivity()).authorize(getActivity(),
				SocialPlatform.SINAWEIBO, new AuthorizationListener() {

					@Override
					public void onSuccess(AuthUser result) {
						MyLog.logD("sinaweibo login onSuccess. id="
								+ result.getId() + ",expired="
								+ result.getExpiresTime());

						mAccountInfo = new AccountInfo();
						mAccountInfo.mLoginType = 2;
						mAccountInfo.mToken = result.getAccessToken();
						mAccountInfo.mExpired = result.getExpiresTime();
						mAccountInfo.mUid = result.getId();

						userinfo(SocialPlatform.SINAWEIBO);
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						MyLog.logD("sinaweibo login onFailure. errorCode="
								+ errorCode + ",errorMessage=" + errorMessage);

						UIHelper.shortToast(getActivity(),
								R.string.login_toast_login_failure);
					}

					@Override
					public void onCancel() {
						MyLog.logD("sinaweibo login onCancel");
					}
				});
	}

	public void startWeixinLogin() {
		MyAuthorization.getInstance(getActivity()).authorize(getActivity(),
				SocialPlatform.WEIXIN, new AuthorizationListener() {

					@Override
					public void onSuccess(AuthUser result) {
						MyLog.logD("weixin login onSuccess. id="
								+ result.getId() + ",expired="
								+ result.getExpiresTime());

						mAccountInfo = new AccountInfo();
						mAccountInfo.mLoginType = 4;
						mAccountInfo.mToken = result.getAccessToken();
						mAccountInfo.mExpired = result.getExpiresTime();
						mAccountInfo.mUid = result.getId();

						userinfo(SocialPlatform.WEIXIN);
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						MyLog.logD("weixin login onFailure. errorCode="
								+ errorCode + ",errorMessage=" + errorMessage);

						UIHelper.shortToast(getActivity(),
								R.string.login_toast_login_failure);
					}

					@Override
					public void onCancel() {
						MyLog.logD("weixin login onCancel");
					}
				});
	}

	/**
	 * The loading dialog shown here stays up until the registration reply dismisses it.
	 * Registration goes ahead whether or not the profile lookup succeeds.
	 */
	protected void userinfo(SocialPlatform platform) {
		showLoadingDialog();

		MyAuthorization.getInstance(getActivity()).getUserInfo(platform,
				new UserInfoListener() {

					@Override
					public void onSuccess(AuthUserDetail result) {
						MyLog.logD("userinfo onSuccess. username="
								+ result.getName() + ",birthday="
								+ result.getBirthday() + ",city="
								+ result.getCity() + ",province="
								+ result.getProvince() + ",sex="
								+ result.getSex() + ",headUrl="
								+ result.getHeadUrl());

						mAccountInfo.mNickName = result.getName();
						mAccountInfo.mBirthday = result.getBirthday();
						mAccountInfo.mCity = result.getCity();
						mAccountInfo.mProvince = result.getProvince();
						mAccountInfo.mSex = result.getSex();
						mAccountInfo.mHeadUrl = result.getHeadUrl();
						registryUser();
					}

					@Override
					public void onFailure(int errCode, String errMsg) {
						MyLog.logD("userinfo onFailure. errorCode=" + errCode
								+ ",errorMessage=" + errMsg);
						// A profile failure does not stop login. Registration is sent with only
						// the token fields set in mAccountInfo.
						registryUser();
					}
				});
	}

	/**
	 * This fragment is passed as the callback, so the result comes back through onCacheSuccess or
	 * onCacheFailed with REQUEST_ID_REGISTRY.
	 */
	protected void registryUser() {
		getCacheManager().register(REQUEST_ID_REGISTRY,
				ApiRequest.getRegistryRequest(mAccountInfo), this);
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo,
			CacheException error) {
		// Only the registration request is handled here: show the failure toast and close the
		// loading dialog. Other ids are left to BaseFragment.
		if (requestId == REQUEST_ID_REGISTRY) {
			UIHelper.shortToast(getActivity(),
					R.string.login_toast_login_failure);
			dismissLoadingDialog();
		} else {
			super.onCacheFailed(requestId, requestInfo, error);
		}
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo,
			Object response) {
		if (requestId == REQUEST_ID_REGISTRY) {
			System.out.println("login===========" + response);
			dismissLoadingDialog();

			// A null item or null result counts as a failed login and shows the toast. The dialog
			// is already dismissed by this point.
			Item<RegisterResponse> item = ApiResponse
					.getRegisterResponse((String) response);
			if (item != null && item.result != null) {
				User user = null;
				// The user is looked up by the returned user id in the optional ext map. If ext or
				// the map is missing, login goes ahead with a null user.
				if (item.ext != null && item.ext.mUserMap != null) {
					user = item.ext.mUserMap.get(item.result.mUserId);
				}
				// The account is stored first and then notified, and only after both is the
				// subclass told, so onLoginComplete sees the logged-in state.
				Account.getInstance(getActivity()).login(mAccountInfo,
						item.result, user);
				Account.getInstance(getActivity()).onLoginSuccess(item.result);
				onLoginComplete(item.result);
			} else {
				UIHelper.shortToast(getActivity(),
						R.string.login_toast_login_failure);
			}
		} else {
			super.onCacheSuccess(requestId, requestInfo, response);
		}
	}

	@Override
	protected boolean isDestoryCancelRequest() {
		// 这里不取消注册请求
		return false;
	}

	/**
	 * Runs after the account has been stored, and receives the parsed registration result.
	 */
	public abstract void onLoginComplete(RegisterResponse response);
}
