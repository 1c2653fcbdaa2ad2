/*
 * Extracts one frame from a video given by path, file descriptor or content Uri through
 * MediaMetadataRetriever and returns it as a Bitmap no wider than targetWidth. The three
 * single-source public overloads funnel into a private method, and a fourth takes a path plus a
 * frame time. Any retriever failure yields null rather than an exception.
 */
package com.lannovo.alarm.record.video.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.lannovo.alarm.AlarmApplication;

import java.io.FileDescriptor;

public class Thumbnail {
	public static Bitmap createVideoThumbnailBitmap(FileDescriptor fd, int targetWidth) {
		return createVideoThumbnailBitmap(null, fd, null, targetWidth);
	}
	public static Bitmap createVideoThumbnailBitmap(String path, int targetWidth) {
		return createVideoThumbnailBitmap(path, null, null, targetWidth);
	}
	public static Bitmap createVideoThumbnailBitmap(Uri uri, int targetWidth) {
		return createVideoThumbnailBitmap(null, null, uri, targetWidth);
	}
	/**
	 * The source is chosen by the first non-null argument: path, then Uri, then descriptor.
	 */
	private static Bitmap createVideoThumbnailBitmap(String path, FileDescriptor fd, Uri uri, int targetWidth) {
		Bitmap source = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path != null) {
				retriever.setDataSource(path);
			} else if (uri != null){
				retriever.setDataSource(AlarmApplication.getInstance(), uri);
			} else {
				retriever.setDataSource(fd);
			}
			// A negative time lets the retriever pick a representative frame.
			source = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				// Released in finally so the retriever is freed whether or not extraction failed.
				retriever.release();
			} catch (Exception ex) {
			}
		}
		if (source == null) {
			return null;
		}
		// Scale down the bitmap if it's too large.
		int width = source.getWidth();
		int height = source.getHeight();
		if (width > targetWidth) {
			// Only wider frames shrink, keeping aspect ratio: 1920x1080 with target 480 gives
			// scale 0.25 and 480x270.
			float scale = targetWidth / (float) width;
			int w = Math.round(scale * width);
			int h = Math.round(scale * height);
			source = Bitmap.createScaledBitmap(source, w, h, true);
		}
		return source;
	}
	
	/**
	 * timeUs is in microseconds and is passed straight to getFrameAtTime; scaling and null
	 * handling match the private method.
	 */
	public static Bitmap createVideoThumbnailBitmap(String path, int targetWidth, int timeUs) {
		Bitmap source = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			source = retriever.getFrameAtTime(timeUs);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
			}
		}
		if (source == null) {
			return null;
		}
		// Scale down the bitmap if it's too large.
		int width = source.getWidth();
		int height = source.getHeight();
		if (width > targetWidth) {
			float scale = targetWidth / (float) width;
			int w = Math.round(scale * width);
			int h = Math.round(scale * height);
			source = Bitmap.createScaledBitmap(source, w, h, true);
		}
		return source;
	}
}
