/*
 * Shows a web page in a WebView under an action bar. Its title starts as the launcher's title or
 * the app name, then follows the page title. Links load in the view unless they use the xalarm
 * scheme; those become a message object and open native screens (comments, notices, main, ring or
 * album detail) or another web page. Back steps through web history before leaving the activity.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.XGCustomMessage;
import com.lannovo.alarm.util.GsonUtil;
import com.hisun.phone.core.voice.util.Log4Util;

import java.util.HashMap;

public class WebviewActivity extends BaseActivity {

	private static final String TAG = "WebviewActivity";
	private static final String SCHEMA_XALARM = "xalarm";

	/**
	 * Does nothing for a null context or an empty URL. NEW_TASK lets a context that is not an
	 * activity start it.
	 */
	public static void launch(Context context, String title, String url) {
		if (context != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(context, WebviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("extra_title", title);
			}
			intent.putExtra("extra_data", url);
			context.startActivity(intent);
		}
	}

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);
		Intent intent = getIntent();
		String title = intent.getStringExtra("extra_title");
		String url = intent.getStringExtra("extra_data");
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.app_name);
		}

		mWebView = (WebView) findViewById(R.id.custom_webview);
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Passing false clears the in-memory cache only and keeps the disk files.
		mWebView.clearCache(false);
		mWebView.resumeTimers();
		// removeJavascriptInterface exists from API 11 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		mWebView.loadUrl(url);

		initActionBar(title);
	}

	private void initActionBar(String title) {
		if (!TextUtils.isEmpty(title)) {
			getActivityHelper().setActionBarVisibility(View.VISIBLE);
			getActivityHelper().setActionBarTitle(title);
			getActivityHelper().setActionBarBackButton(null);
		} else {
			getActivityHelper().setActionBarVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			Log.d(TAG, "CustomWebView.shouldOverrideUrlLoading url = " + url);
			boolean result = true;
			if (TextUtils.isEmpty(url)) {
				result = super.shouldOverrideUrlLoading(webView, url);
			} else {
				Uri uri = Uri.parse(url);
				Log4Util.d(TAG, "shouldOverrideUrlLoading. schema = "
						+ uri.getScheme() + ", host = " + uri.getHost());
				if (SCHEMA_XALARM.equals(uri.getScheme())) {
					// The "params" query value is decoded from JSON into a map. With no such value
					// the map stays null, and the subject and browser branches fall through to the
					// default.
					String params = uri.getQueryParameter("params");
					HashMap<String, String> mapParams = null;
					if (!TextUtils.isEmpty(params)) {
						mapParams = GsonUtil.fromJson(params, HashMap.class);
					}
					// The URI host and the decoded map are set on the message, whose checks then
					// pick the target.
					XGCustomMessage message = new XGCustomMessage();
					message.a = uri.getHost();
					message.p = mapParams;
					if (message.isMessage()) {
						if (message.isComment()) {
							CommentsActivity.launch(WebviewActivity.this);
						} else if (message.isNotice()) {
							NoticeActivity.launch(WebviewActivity.this);
						} else {
							MainActivity.launch(WebviewActivity.this,
									"message");
						}
					} else if (message.isSubject() && mapParams != null) {
						String subjectId = mapParams.get("subjectId");
						String type = mapParams.get("type");
						if (!TextUtils.isEmpty(subjectId)) {
							if (Ring.isRing(type)) {
								RingDetailActivity.launch(
										WebviewActivity.this, subjectId, type);
							} else if (Ring.RES_TYPE_ALBUM.equals(type)) {
								FeedPhotoDetailActivity.launch(
										WebviewActivity.this, subjectId);
							}
						} else {
							result = super.shouldOverrideUrlLoading(webView, url);
						}
					} else if (message.isBrowser() && mapParams != null) {
						String webUrl = mapParams.get("params");
						if (!TextUtils.isEmpty(webUrl)
								&& URLUtil.isNetworkUrl(webUrl)) {
							// A browser link loads its nested http or https URL in this same view
							// and returns true, so the xalarm URL itself is not loaded.
							mWebView.loadUrl(webUrl);
						} else {
							result = super.shouldOverrideUrlLoading(webView, url);
						}
					} else {
						result = super.shouldOverrideUrlLoading(webView, url);
					}
				} else {
					result = super.shouldOverrideUrlLoading(webView, url);
				}
			}

			return result;
		}
	}

	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Empty page titles keep the current heading.
			if (!TextUtils.isEmpty(title)) {
				initActionBar(title);
			}
		}
	}
}
