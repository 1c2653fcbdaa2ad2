/*
 * One entry of a file listing with its name, directory flag and icon, ordered by file name so
 * sorted lists come out by name.
 */
package com.lannovo.alarm.ccp.group.model;

import android.graphics.drawable.Drawable;

/**
 * SDCard文件对象
 */
public class SDCardFile implements Comparable<SDCardFile> {
	
	// 文件是否是目录
	public boolean isDirectory;
	// 文件名
	public String fileName;
	// 图标
	public Drawable drawable;
	
	@Override
	public int compareTo(SDCardFile another) {
		// Case-sensitive comparison, so uppercase names sort before lowercase ones.
		return fileName.compareTo(another.fileName);
	}
	
	public boolean isHidden() {
		return this.fileName.startsWith(".");
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
};
