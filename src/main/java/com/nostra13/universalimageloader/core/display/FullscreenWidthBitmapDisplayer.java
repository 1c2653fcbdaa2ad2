/*
 * Sizes the image view to show a bitmap at full width with its aspect ratio kept, using the screen
 * width when the view has no measured width yet, then sets and returns the same bitmap.
 */
package com.nostra13.universalimageloader.core.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannovo.alarm.util.DeviceUtil;

/**
 * 图片按全屏幕宽度显示
 */
public class FullscreenWidthBitmapDisplayer implements BitmapDisplayer {

	private Context mContext;

	public FullscreenWidthBitmapDisplayer(Context context) {
		mContext = context;
	}
	
	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView) {
		int imageViewWidth = imageView.getWidth();
		// The view's width is 0 before layout, so the screen width is used instead.
		if (imageViewWidth <= 0) {
			imageViewWidth = DeviceUtil.getScreenWidth(mContext);
		}
		// 图片高度
		int imageViewHeight = bitmap.getHeight();
		// 图片宽度
		int imageWidth = bitmap.getWidth();
		// 计算出图片应该显示的高度
		imageViewHeight = (int) (((float) imageViewHeight / imageWidth) * imageViewWidth);
		// Example: a 400x300 bitmap with a width of 1080 gets a height of 810.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageViewHeight);
			imageView.setLayoutParams(layoutParams);
		} else {
			// Existing params keep their width; only the height is changed, in place.
			layoutParams.height = imageViewHeight;
		}
		imageView.setImageBitmap(bitmap);
		return bitmap;
	}

}
