/*
 * Base for the chat screens built on the CCP voice SDK. It reaches the shared device through
 * CCPHelper and turns a set of broadcast actions into onReceiveBroadcast calls. It runs ITask
 * objects one at a time on a single worker thread through handleTaskBackGround, and routes
 * tip-dialog buttons to handleDialogOkEvent or handleDialogCancelEvent by a caller key. Subclasses
 * override these empty hooks; onDestroy unregisters the receiver, shuts down the worker and
 * releases the tone generator.
 */
package com.lannovo.alarm.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lannovo.alarm.ccp.CCPHelper;
import com.lannovo.alarm.ccp.tools.net.ITask;
import com.hisun.phone.core.voice.Device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the chat screens: the CCP device, the SDK's broadcasts, background tasks, tip dialogs,
 * tones and vibration.
 */
public class CCPBaseActivity extends BaseActivity {

    protected final String TAG = getClass().getSimpleName();

    private BroadcastReceiver mReceiver;
    private ExecutorService mTaskExecutor;
    private ToneGenerator mToneGenerator;

    public void HideSoftKeyboard() {
        // The keyboard is hidden through the focused view's window token; with no focused view
        // nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean checkeDeviceHelper() {
        // True only while CCPHelper holds a device.
        return CCPHelper.getInstance().getDevice() != null;
    }

    public Device getDeviceHelper() {
        return CCPHelper.getInstance().getDevice();
    }

    /**
     * Delivers these actions (sent with Context.sendBroadcast) to onReceiveBroadcast until the
     * screen is destroyed.
     */
    protected void registerReceiver(String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveBroadcast(intent);
            }
        };
        // From API 33 the flagged form is used, and RECEIVER_NOT_EXPORTED accepts only broadcasts
        // sent by this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    protected void onReceiveBroadcast(Intent intent) {
    }

    /** Runs the task on the screen's worker thread, one at a time. */
    protected void addTask(final ITask task) {
        if (mTaskExecutor == null) {
            // Created with the first task, so a screen that never queues work starts no thread.
            mTaskExecutor = Executors.newSingleThreadExecutor();
        }
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, so an override must post back to the main thread
                // before it touches views.
                handleTaskBackGround(task);
            }
        });
    }

    protected void handleTaskBackGround(ITask task) {
    }

    /**
     * The key is passed back unchanged to the handler of the pressed button, so one screen can
     * tell several dialogs apart.
     */
    protected void showAlertTipsDialog(final int key, String title, String message, String ok, String cancel) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogOkEvent(key);
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogCancelEvent(key);
                    }
                }).show();
    }

    protected void handleDialogOkEvent(int key) {
    }

    protected void handleDialogCancelEvent(int key) {
    }

    protected void playTone(int toneType, int durationMs) {
        try {
            if (mToneGenerator == null) {
                // Volume 80 on ToneGenerator's 0 to 100 scale, on the music stream.
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            mToneGenerator.startTone(toneType, durationMs);
        } catch (RuntimeException e) {
            // no tone generator on this device
            mToneGenerator = null;
        }
    }

    protected void stopTone() {
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
        }
    }

    protected void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mTaskExecutor != null) {
            // shutdown lets queued tasks finish but rejects new ones, so addTask must not be
            // called after onDestroy.
            mTaskExecutor.shutdown();
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        // This screen's resources are freed before the framework's own teardown.
        super.onDestroy();
    }
}
