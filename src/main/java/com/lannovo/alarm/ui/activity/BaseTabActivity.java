/*
 * TabActivity base that caches the tab widget once a subclass calls setupViews.
 */
package com.lannovo.alarm.ui.activity;

import android.app.TabActivity;
import android.widget.TabWidget;

/**
 * Tab界面基类；子类在setContentView之后调用setupViews。
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {

	protected TabWidget mTabWidget;

	protected void setupViews() {
		mTabWidget = getTabWidget();
	}
}
