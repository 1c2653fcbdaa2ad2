// Stand-in for the Baidu location SDK's client. There is no positioning service: the fix comes
// from the SharedPreferences file "baidu_location_stub", keys "latitude" and "longitude" (strings
// holding decimal degrees) and "address" (optional). When both coordinates are set, each
// requestLocation on a started client delivers that fix once to the registered listeners,
// posted to the caller's looper (the main looper if it has none); otherwise nothing is delivered.
// Nothing is delivered after stop().
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

    public static final String PREFS = "baidu_location_stub";

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
    }

    /**
     * The option is ignored, so no scan interval, coordinate type or address setting takes effect,
     * unlike the Baidu SDK, where these options shape the fixes that follow.
     */
    public void setLocOption(LocationClientOption option) {
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public int requestLocation() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lat = sp.getString("latitude", null);
        String lon = sp.getString("longitude", null);
        if (!mStarted || lat == null || lon == null) {
            return 1;
        }
        final BDLocation fix;
        try {
            fix = new BDLocation(Double.parseDouble(lat), Double.parseDouble(lon), sp.getString("address", null));
        } catch (NumberFormatException e) {
            return 1;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                List<BDLocationListener> listeners;
                synchronized (LocationClient.this) {
                    if (!mStarted) {
                        return;
                    }
                    listeners = new ArrayList<BDLocationListener>(mListeners);
                }
                for (BDLocationListener l : listeners) {
                    l.onReceiveLocation(fix);
                }
            }
        });
        return 0;
    }
}
