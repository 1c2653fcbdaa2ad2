/*
 * Changes only which list the pull-to-refresh wrapper builds. Pulling, the header and refresh
 * callbacks stay as in the library's PullToRefreshListView, while getRefreshableView() now hands
 * callers an EnhanceListView.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Pull-to-refresh list whose refreshable view is an EnhanceListView (with the load-more footer),
 * as BaseListFragment expects.
 */
public class PullToRefreshEnhanceListView extends PullToRefreshListView {

	public PullToRefreshEnhanceListView(Context context) {
		super(context);
	}

	public PullToRefreshEnhanceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createListView(Context context, AttributeSet attrs) {
		// The layout's attributes are passed on, so list attributes written on the wrapper in XML
		// reach the EnhanceListView.
		return new EnhanceListView(context, attrs);
	}
}
