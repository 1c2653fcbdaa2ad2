/*
 * Builds dialogs without showing them; callers call show on the returned Dialog. Besides a loading
 * dialog and two AlertDialog shapes, it offers a dialog that stores a typed server type under a
 * preference key and then ends the process.
 */
package com.lannovo.alarm.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.ui.dialog.LoadingDialog;
import com.hisun.phone.core.voice.util.Log4Util;

public class DialogHelper {

	public static Dialog getLoadingDialog(Context context) {
		return getLoadingDialog(context, null);
	}

	public static Dialog getLoadingDialog(Context context, String message) {
		LoadingDialog dialog = new LoadingDialog(context);
		// The loading dialog cannot be dismissed with the back key, so the caller must dismiss it
		// when its work finishes.
		dialog.setCancelable(false);
		// A null message skips setMessage, leaving the dialog's text as LoadingDialog builds it.
		if (message != null) {
			dialog.setMessage(message);
		}
		return dialog;
	}

	public static Dialog getDialog(Context context, String title, String message, String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, negativeListener).create();
		return dialog;
	}

	/**
	 * Shows a list of items; the listener's which argument is the index into items.
	 */
	public static Dialog getDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listner) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setItems(items, listner).create();
		return dialog;
	}

	public static Dialog getTestDialog(final Context context) {
		final EditText content = new EditText(context);
		content.setText("test");
		String title = "UID：" + Account.getInstance(context).getUid();
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(content)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log4Util.d("onClick. server type = " + content.getText().toString());
						// The value is stored before the process is killed 500 ms later, which
						// gives the dismissal time to run first.
						PreferenceManager.getInstance(context).putSharedString("key_server_type", content.getText().toString());
						dialog.dismiss();
						// restart the process so the new server type takes effect
						new Handler().postDelayed(new Runnable() {
							public void run() {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}, 500);
					}
				});
		return builder.create();
	}

}
