/*
 * Records microphone audio as AMR-NB into a new timestamped file under the radio record directory,
 * capped at 30 seconds. start() builds and starts a MediaRecorder and launches a DelayTask thread.
 * stop() is called either by the client or, when the timer expires, posted to the main thread; it
 * cancels the timer and runs internalStop, which reports the file and elapsed time to the
 * listener. release() frees the recorder and drops the listener.
 */
package com.lannovo.alarm.record;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.util.MyLog;

import java.io.File;
import java.io.IOException;

public class RadioRecorder {
	private static final String TAG = "RadioRecorder";
	/**
	 * Volatile so isRecording() reads the current value from any thread without taking the lock.
	 */
	private volatile boolean mIsRecording;
	private MediaRecorder mRecorder;
	private long mStartTime;
	private File mRecordFile;
	private OnRecordCompleteListener mListener;
	/**
	 * Used both as the MediaRecorder maximum duration and as the timer delay, so the timer's stop
	 * lines up with the recorder's own cap.
	 */
	private static final int MAX_DURATION_MS = 30000;
	private DelayTask mDelayTask;
	
	public void setOnRecordCompleteListener(OnRecordCompleteListener listener) {
		this.mListener = listener;
	}
	public  synchronized void start() {
		// A running recording is stopped first, so its listener gets onComplete before the next
		// recording begins.
		if (isRecording()) {
			MyLog.logD(TAG, "RadioRecorder is recording.");
			stop();
		}
		MyLog.logD(TAG, "start");
		try {
			mRecorder = new MediaRecorder();
			initMediaRecorder();
			mRecorder.prepare();
			// getDurationTime measures wall-clock time from here, e.g. started at 1000 and stopped
			// at 13500 gives 12500 ms.
			mStartTime = System.currentTimeMillis();
			mRecorder.start();
			mIsRecording = true;
			mDelayTask = new DelayTask(this , MAX_DURATION_MS);
			mDelayTask.start();
		} catch (Exception e){
			if (mListener != null) {
				mListener.onError();
			}
			MyLog.logE(TAG, e);
		}
	}

	private File generateFilePath() {
		// The millisecond timestamp gives each start its own file; an existing file with that name
		// is deleted and recreated empty.
		File file = new File(Constants.Path.RECORD_RADIO, "radio-" + System.currentTimeMillis());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}
		try {
			// A creation failure is only logged; the path is still returned and handed to
			// setOutputFile.
			file.createNewFile();
		} catch (IOException e) {
			MyLog.logE(TAG, e);
		}
		return file;
	}
	private void initMediaRecorder() {
		// MediaRecorder needs source, then format, then encoder, all before setOutputFile and
		// prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mRecorder.setMaxDuration(MAX_DURATION_MS);

		this.mRecordFile = generateFilePath();
		MyLog.logD(TAG, "filepath is " + mRecordFile);
		mRecorder.setOutputFile(this.mRecordFile.getAbsolutePath());
	}
	/**
	 * Interrupting the timer ends it without a second stop, so onComplete fires only once.
	 */
	public synchronized void stop() {
		if (mDelayTask != null) {
			if (mDelayTask.isAlive()) {
				mDelayTask.interrupt();
			}
			mDelayTask = null;
		}
		// internalStop does nothing when not recording, so repeated stop() calls report nothing
		// more.
		internalStop();
	}
	public synchronized void release() {
		try {
			// Exceptions, such as a second release when mRecorder is already null, are ignored.
			mRecorder.release();
			mRecorder = null;
		} catch (Exception e) {
		}
		mListener = null;
	}
	public synchronized void deleteRecordFile() {
		try {
			mRecordFile.delete();
		} catch (Exception e) { }
	}
	public long getDurationTime() {
		return System.currentTimeMillis() - mStartTime;
	}
	public int getMaxAmplitude() {
		return mRecorder.getMaxAmplitude();
	}
	/**
	 * The flag is cleared before stopping, so onComplete runs at most once per recording even if
	 * mRecorder.stop() throws.
	 */
	private synchronized void internalStop() {
		if (isRecording()) {
			mIsRecording = false;
			long time = getDurationTime();
			try {
				mRecorder.stop();
			} catch (Exception e) {
				MyLog.logE(TAG, e);
			}
			if (mListener != null) {
				try {
					mListener.onComplete(this.mRecordFile, time);
				} catch (Exception e) {
					MyLog.logE(TAG, e);
				}
			}
		}
	}
	public boolean isRecording() {
		return mIsRecording;
	}
	private static class DelayTask extends Thread {
		private RadioRecorder recorder;
		private long delayTime = 0;
		DelayTask(RadioRecorder recorder, long delayTime) {
			super();
			this.recorder = recorder;
			this.delayTime = delayTime;
		}
		public void run() {
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
				// stop() interrupted the timer and stops the recording itself
				return;
			}
			// onComplete updates views, so the cap's stop runs on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					recorder.stop();
				}
			});
		}
	}

	public interface OnRecordCompleteListener {
		public void onComplete(File file, long duration);
		public void onError();
	}
}
