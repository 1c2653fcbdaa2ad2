/*
 * Adjusts a request's URI and parameters in place, returning nothing.
 */
package com.lannovo.alarm.cache.translator;

import android.content.Context;

import com.lannovo.alarm.cache.RequestInfo;

public interface IUrlTranslator {
	void decodeUrl(Context context, RequestInfo info);
}
