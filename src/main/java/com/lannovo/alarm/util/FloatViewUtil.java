/*
 * Adds views as floating windows through the window manager and removes them again. The
 * WindowManager and layout params are static and shared, so each createView overwrites the same
 * params, and only the last added view is remembered for removeCurrView.
 */
package com.lannovo.alarm.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public class FloatViewUtil {

	private static WindowManager wm=null;

	private static WindowManager.LayoutParams wmParams= new WindowManager.LayoutParams();
	private static View currView = null;
	
	public static void createView(Context context,View v,int x,int y,int w,int h){
		// Type and pixel format are set once, on the first call; position and size are set on
		// every call.
		if(wm == null){
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			// TYPE_PHONE lets the view float above other applications
			wmParams.type =WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.format=PixelFormat.RGBA_8888;
		}
        wmParams.x = x;
        wmParams.y = y;
	
		wmParams.height = h;
		wmParams.width = w;
        currView = v;
        wm.addView(v, wmParams);
	}
	
	public static void removeView(View v){
		if(wm!=null&&v!=null)
		{
			try{
				wm.removeView(v);
				currView = null;
			}catch(Throwable t){
				return;
			}
			
		}
	}
	
	public static void removeCurrView(){
		if(wm!=null&&currView!=null)
		{
			try{
				wm.removeView(currView);
				currView = null;
			}catch(Throwable t){
				return;
			}
			
		}
	}
	
}
