/*
 * Draws a horizontal row of page-indicator dots: setDotCount rebuilds the row and setSelectedDot
 * highlights one dot by index.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.hisun.phone.core.voice.util.Log4Util;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)public class CCPDotView extends LinearLayout {
    private static final String TAG = "CCPDotView";
    /**
     * Upper limit on dots; getDotCount returns this limit, not the number currently shown.
     */
    private int defaultCount =9;    
    public CCPDotView(Context context) {
        super(context);
    }

    public CCPDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCPDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignores negative counts and clamps counts above 9, then rebuilds the row with 5 dp dots
     * spaced 10 dp apart. The counter reaches 0 on the last dot added, so only that dot starts
     * selected: a count of 3 selects the third dot. A count of 0 just clears the row.
     */
    public void setDotCount(int count){
    	if (count<0) {
    		return;    		
    	}
    	if (count>defaultCount) {
    		Log4Util.e(TAG, "setDotCount large than max count :"+defaultCount);
			count = defaultCount;
		}
    	removeAllViews();
        LayoutParams params = new LayoutParams(CCPUtil.dip2px(getContext(), 5), CCPUtil.dip2px(getContext(), 5));
        params.leftMargin = CCPUtil.dip2px(getContext(), 10);
        while (count!=0) {
        	ImageView imageControl = (ImageView) inflate(getContext(), R.layout.ccp_page_control_image, null);
        	addView(imageControl,params);
        	count--;
        	imageControl.setSelected(count==0);
		}
    }
    
    /**
     * Clamps the index into the existing dots, so index 12 with 4 dots selects the last one; with
     * no dots the loop does nothing.
     */
    public void setSelectedDot(int index){
        Log4Util.d(TAG, "setSelectedDot:target index is : "+index);
    	if (index>=getChildCount()) {
            index = getChildCount()-1;
		}
    	if (index<0) {
            index = 0;
		}
        Log4Util.e(TAG, "setSelectedDot:after adjust index is : "+index);
        
    	for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i==index);
		}
    }
    
    public int getDotCount(){
    	return defaultCount;
    }
}
