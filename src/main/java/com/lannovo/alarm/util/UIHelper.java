package com.lannovo.alarm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.lannovo.alarm.AlarmApplication;

/**
 * 界面交互管理工具类。
 */
public final class UIHelper {

    private UIHelper() {
    }

    /**
     * 使用{@link Toast#LENGTH_SHORT}显示一个Toast，并且使提示文字在中央。
     *
     * @param context 上下文对象
     * @param resId   要显示的文字资源ID
     */
    public static void shortToast(Context context, int resId) {
        toast(context, AlarmApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * 使用{@link Toast#LENGTH_SHORT}显示一个Toast，并且使提示文字在中央。
     *
     * @param context 上下文对象
     * @param msg     要显示的文字。
     */
    public static void shortToast(Context context, CharSequence msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * 使用{@link Toast#LENGTH_LONG}显示一个Toast，并且使提示文字在中央。
     *
     * @param context 上下文对象
     * @param resId   要显示的文字资源ID
     */
    public static void longToast(Context context, int resId) {
        toast(context, AlarmApplication.getInstance().getString(resId), Toast.LENGTH_LONG);
    }

    /**
     * 使用{@link Toast#LENGTH_LONG}显示一个Toast，并且使提示文字在中央。
     *
     * @param context 上下文对象
     * @param msg     要显示的文字。
     */
    public static void longToast(Context context, CharSequence msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * 显示一个Toast，支持自定义Toast显示长度，并且使提示文字在中央。
     *
     * @param context  上下文对象
     * @param msg      要显示的文字。
     * @param duration Toast显示时长（{@link Toast#LENGTH_SHORT}/{@link Toast#LENGTH_LONG}）
     */
    public static void toast(Context context, CharSequence msg, int duration) {
        if (context == null) {
            context = AlarmApplication.getInstance();
        }
        Toast toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 50);
        toast.show();
    }

    /**
     * 显示一个确定取消的Dialog
     */
    public static void showDialog(Context context, int msgResId, int okTextResId, DialogInterface.OnClickListener okListener,
                                  int noTextResId, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
                .setMessage(msgResId)
                .setPositiveButton(okTextResId, okListener)
                .setNegativeButton(noTextResId, noListener)
                .show();

    }

}
