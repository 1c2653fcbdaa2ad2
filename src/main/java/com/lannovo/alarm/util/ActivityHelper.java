/*
 * Wraps an Activity and drives the custom action bar views in its layout. Each method looks its
 * view up by id on every call rather than caching it. Each setter does nothing when the activity's
 * layout lacks that view, so activities without an action bar can call them freely.
 */
package com.lannovo.alarm.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;

public class ActivityHelper {

	protected Activity mActivity;
	
	/**
	 * Factory used in place of the protected constructor; each call returns a new helper bound to
	 * the given activity.
	 */
	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	protected ActivityHelper(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * 设置ActionBar的可见性
	 * 
	 * @param visibility
	 *            {@link View#VISIBLE}, {@link View#INVISIBLE},{@link View#GONE}
	 */
	public void setActionBarVisibility(int visibility) {
		View actionbar = mActivity.findViewById(R.id.actionbar);
		if (actionbar != null) {
			actionbar.setVisibility(visibility);
		}
	}

	/**
	 * 设置ActionBar的标题
	 * 
	 * @param title
	 *            标题文字
	 */
	public void setActionBarTitle(CharSequence title) {
		TextView titleView = (TextView) mActivity.findViewById(R.id.actionbar_title);
		if (titleView != null) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when the layout has no title view; unlike setActionBarTitle, the view's
	 * visibility is left unchanged.
	 */
	public TextView getActionBarTitleView() {
		TextView titleView = (TextView) mActivity.findViewById(R.id.actionbar_title);
		return titleView;
	}

	/*
	 * 设置ActionBar返回按钮的Listener
	 */
	public void setActionBarBackButton(View.OnClickListener listener) {
		ImageView btnBack = (ImageView) mActivity.findViewById(R.id.actionbar_btn_back);
		if (btnBack != null) {
			btnBack.setVisibility(View.VISIBLE);
			// A null listener falls back to the activity's normal back handling instead of leaving
			// the visible button without a click action.
			if (listener != null) {
				btnBack.setOnClickListener(listener);
			} else {
				btnBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mActivity.onBackPressed();
					}
				});
			}
		}
	}

	public View getActionBarBackButton() {
		View btnBack = mActivity.findViewById(R.id.actionbar_btn_back);
		return btnBack;
	}

	public void setActionBarMoreButton(View.OnClickListener listener) {
		ImageView btnMore = (ImageView) mActivity.findViewById(R.id.actionbar_btn_more);
		if (btnMore != null) {
			btnMore.setVisibility(View.VISIBLE);
			// Unlike the back button, a null listener is passed straight through, which clears any
			// click listener already set.
			btnMore.setOnClickListener(listener);
		}
	}

	/**
	 * 向ActionBar中右侧区域添加一个自定义的View
	 * 
	 * @param layoutResID
	 *            要添加的View
	 */
	public void setActionBarRightLayout(View layoutResID) {
		ViewGroup leftContainer = (ViewGroup) mActivity.findViewById(R.id.actionbar_custom_rightbutton_container);
		if (leftContainer != null) {
			// Each call appends another view, so calling it twice adds two views to the container.
			leftContainer.addView(layoutResID);
		}
	}

	/**
	 * 向ActionBar中左侧区域添加一个自定义的View
	 * 
	 * @param layoutResID
	 *            要添加的View
	 */
	public void setActionBarLeftLayout(View layoutResID) {
		ViewGroup leftContainer = (ViewGroup) mActivity.findViewById(R.id.actionbar_custom_leftbutton_container);
		if (leftContainer != null) {
			leftContainer.addView(layoutResID);
		}
	}

	public void setActionBarTitleAlertVisibility(int visibility) {
		View alertImage = mActivity.findViewById(R.id.actionbar_title_alert_image);
		if (alertImage != null) {
			alertImage.setVisibility(visibility);
		}
	}

	/**
	 * Forwards the key to the parent activity when this one is embedded in another; returns false
	 * when there is no parent.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = false;
		Activity parent = mActivity.getParent();
		if (parent != null) {
			isHandle = parent.onKeyDown(keyCode, event);
		}
		return isHandle;
	}

}
