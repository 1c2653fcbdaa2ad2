package com.lannovo.alarm.record.video2.ui;

import android.view.View;

/**
 * Implemented by views that let a single listener observe their layout bounds.
 */
public interface LayoutChangeNotifier {

	/**
	 * A listener will be triggered when the layout has been changed. 
	 *
	 */
	interface Listener {
		void onLayoutChange(View v, int left, int top, int right, int bottom);
	}
	
	/**
	 * Holds one listener; a later call is expected to replace the earlier one.
	 */
	void setOnLayoutChangeListener(Listener listener);
}
