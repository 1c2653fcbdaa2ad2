/*
 * Shows a compact horizontal popup menu with copy, delete and cancel entries for a chat item.
 * onCreate builds the row from fixed ids and strings, with a thin divider before every entry after
 * the first. setCoordinate positions the window above or below the touched item and picks a
 * matching background. setOnClickListener must run before the dialog is first shown, because the
 * entries take the listener current when onCreate builds them.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.lannovo.alarm.util.DensityUtil;
import com.hisun.phone.core.voice.util.Log4Util;

public class ChatMenuDialog extends Dialog {

	private LinearLayout mLayout;
	private LinearLayout.LayoutParams mParams;
	private LinearLayout.LayoutParams mLineParams;
	private View.OnClickListener mOnClickListener;
	/**
	 * Estimated menu height, 50dp, which is subtracted when the menu is placed above the item.
	 */
	private int mDialogHeight = CCPUtil.dip2px(getContext(), 50);

	public ChatMenuDialog(Context context) {
		super(context, R.style.Theme_Dialog_Popup);
		setCanceledOnTouchOutside(true);

		mLayout = new LinearLayout(getContext());
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
		mParams.bottomMargin = mParams.topMargin;

		// Dividers are 1dp wide and match the row height, with large padding on each side.
		mLineParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 1), LinearLayout.LayoutParams.MATCH_PARENT);
		mLineParams.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
		mLineParams.rightMargin = mLineParams.leftMargin;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ids and tips arrays are parallel; the entry at index i gets ids[i] and tips[i].
		int[] ids = { R.id.chat_menu_copy, R.id.chat_menu_delete, R.id.chat_menu_cancel };
		String[] tips = { getContext().getString(R.string.chat_menu_copy), getContext().getString(R.string.chat_menu_delete),
				getContext().getString(R.string.chat_menu_cancel) };
		for (int i = 0; i < ids.length; i++) {
			TextView textView = new TextView(getContext());
			textView.setId(ids[i]);
			textView.setText(tips[i]);
			textView.setTextSize(16f);
			textView.setTextColor(getContext().getResources().getColor(R.color.white));
			textView.setBackgroundResource(R.color.transparent);
			textView.setGravity(Gravity.CENTER);
			textView.setClickable(true);
			textView.setOnClickListener(mOnClickListener);
			if (i > 0) {
				View line = new View(getContext());
				line.setBackgroundResource(R.color.ccp_chat_menu_line);
				mLayout.addView(line, mLineParams);
			}
			mLayout.addView(textView, mParams);
		}
		setContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * y is the item's top relative to the content area and height is the item's height; the action
	 * bar height is added to convert y to a window offset from the top. With y=300, height=120 and
	 * an action bar of 150: params.y = 450 > 270, so the menu goes above at 450 - 150 (50dp at 3x)
	 * = 300. With y=80: 230 is not > 270, so it goes below at 230 + 120 = 350. The method returns
	 * this for chaining.
	 */
	public ChatMenuDialog setCoordinate(int y, int height, boolean isReceive) {
		Log4Util.d("######. setCoordinate. y = " + y + ", height = " + height + ", dialog height = " + mLayout.getHeight());

		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		int actionHeight = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		params.y = y + actionHeight;
		Log4Util.d("######. setCoordinate. y2 = " + params.y + ", action height = " + actionHeight);

		// show the menu above the item when there is room, otherwise below it
		if (params.y > (height + actionHeight)) {
			params.y = params.y - mDialogHeight;
			mLayout.setBackgroundResource(isReceive ? R.drawable.ccp_chat_menu_bg_receive : R.drawable.ccp_chat_menu_bg_send);
		} else {
			params.y = params.y + height;
			mLayout.setBackgroundResource(isReceive ? R.drawable.ccp_chat_menu_bg_receive_inverse : R.drawable.ccp_chat_menu_bg_send_inverse);
		}
		onWindowAttributesChanged(params);
		return this;
	}

	public ChatMenuDialog setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
		return this;
	}

}
