package com.lannovo.alarm.ccp.group.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	
	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	private Map<String, Integer> mIcons = new HashMap<String, Integer>();
	
	public void put(String mimeType, String ext, int iconResourceId) {
		put(mimeType, ext);
		mIcons.put(ext, iconResourceId);
	}
	
	public void put(String mimeType, String ext) {
		ext = ext.toLowerCase();
		mMimeTypes.put(ext, mimeType);
	}
	
	public String getMimeType(String filename) {
		// try the system map first, then the registered extensions
		String ext = FileUtils.getExtension(filename);
		String mime = "";
		if (ext.length() > 0) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
			if (mime != null) {
				return mime;
			}
		}
		ext = ext.toLowerCase();
		// Looks up the lowercased extension with its first character kept, though the system
		// lookup above drops it.
		mime = mMimeTypes.get(ext);
		if (mime == null) {
			mime = "*/*";
		}
		return mime;
	}
	
	public int getIcon(String ext) {
		Integer resId = mIcons.get(ext);
		// Returns 0 when no icon is registered.
		return resId == null ? 0 : resId.intValue();
	}
}
