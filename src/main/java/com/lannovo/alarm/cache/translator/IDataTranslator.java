/*
 * Turns a request and its content URI into the loaded data.
 */
package com.lannovo.alarm.cache.translator;

import android.content.Context;
import android.net.Uri;

import com.lannovo.alarm.cache.RequestInfo;

public interface IDataTranslator {
	Object translator(Context context, RequestInfo info, Uri uri);
}
