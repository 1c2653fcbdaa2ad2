/*
 * Runs a small chooser screen: the camera button sends the system capture intent with an output
 * file in the temp directory, the gallery button sends an image pick intent, and cancel ends at
 * once. Results come back to onActivityResult, which turns them into a file path: the camera file
 * itself, a file Uri's path, or a copy of a content Uri's data. onSelect then returns that path.
 * Subclasses can swap the layout through getLayoutResId and the way the path is delivered through
 * onSelect.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo or pick one from the gallery. The chosen image file's path goes back
 * to the caller as RESULT_OK with the path under "data".
 */
public class SelectPhotoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These request codes belong to this activity's own child requests and are separate from the
	 * code the caller used to start it.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_GALLERY = 2;

	/**
	 * Where the camera writes its picture; kept so the result can be found again.
	 */
	private File mCameraFile;

	public static void launch(Fragment fragment, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), SelectPhotoActivity.class);
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		findViewById(R.id.camera_btn).setOnClickListener(this);
		findViewById(R.id.gallery_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		// The camera file must survive a recreation of this activity while the camera app is in
		// front, or the capture result could not be found afterwards.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			mCameraFile = new File(savedInstanceState.getString("camera_file"));
		}
	}

	protected int getLayoutResId() {
		return R.layout.activity_select_photo;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCameraFile != null) {
			outState.putString("camera_file", mCameraFile.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.camera_btn) {
			File dir = new File(Constants.Path.TEMP);
			dir.mkdirs();
			// The time-stamped name puts each capture in a new file.
			mCameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
			startPick(intent, REQUEST_CODE_CAMERA);
		} else if (v.getId() == R.id.gallery_btn) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startPick(intent, REQUEST_CODE_GALLERY);
		} else {
			// Cancel and any other view finish without setResult, so the caller sees
			// RESULT_CANCELED.
			onSelect(null);
		}
	}

	private void startPick(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			// No camera or gallery app on the device.
			MyLog.logE(e.toString(), e);
			onSelect(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick returns here without finishing, which leaves this chooser
		// open so the user can try again.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CODE_CAMERA) {
			// The camera writes its picture into the EXTRA_OUTPUT file, so that file's existence
			// is the success test; a missing file gives null and therefore a cancelled result.
			onSelect(mCameraFile != null && mCameraFile.exists() ? mCameraFile.getAbsolutePath() : null);
		} else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
			onSelect(toFilePath(data.getData()));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A file Uri gives its path; any other Uri is copied into a temporary file.
	 */
	private String toFilePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// A content Uri gives no file path to read directly, so its bytes are streamed into a
		// time-stamped pick_ file; any failure is logged and returns null, which onSelect treats
		// as no choice.
		try {
			File dir = new File(Constants.Path.TEMP);
			dir.mkdirs();
			File file = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			MyLog.logE(e.toString(), e);
			return null;
		}
	}

	/**
	 * Hands the chosen path (null when nothing was chosen) to the caller and closes.
	 */
	protected void onSelect(String path) {
		if (path != null) {
			Intent data = new Intent();
			data.putExtra("data", path);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
