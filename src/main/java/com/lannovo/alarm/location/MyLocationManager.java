/*
 * Fetches one location fix per request and reports it to an OnLocationListener. requestLocation
 * queues the work on a private looper thread, which creates the system LocationManager and a
 * LocationClient once, starts the client for a high-accuracy fix with address and schedules a
 * 60-second timeout. The first fix that passes the coordinate checks calls stopRequest and is then
 * wrapped in a MyLocation and delivered on a new thread. If the timeout runs first, the listener
 * gets null and the request is stopped. stopRequest removes the platform listeners, unregisters
 * and stops the client, and cancels the timeout.
 */
package com.lannovo.alarm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lannovo.alarm.util.MyLog;

public class MyLocationManager {
    private Context mContext;
    private LocationManager mLocationManager;
    private LocationClient mLocationClient;

    /**
     * Receives a fix, or null when the request timed out or a platform provider went out of
     * service or became temporarily unavailable.
     */
    public static interface OnLocationListener {
        void onReceiveLocation(MyLocation location);
    }

    /**
     * Provider name given to every MyLocation built from a LocationClient fix.
     */
    public final static String BAIDU_PROVIDER = "baidu";

    private OnLocationListener mListener;

    public void setOnLocationListener(OnLocationListener listener) {
        mListener = listener;
    }

    /**
     * One listener per platform provider; getCurrentLocation checks them in this order, so a valid
     * GPS fix is returned before a network one.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Timeout task, queued for 60 s by _requestLocation and removed by stopRequest; it runs on the
     * looper thread, reports null and then stops the request.
     */
    private Runnable mDispatch = new Runnable() {

        @Override
        public void run() {
            MyLog.logV("get location timeout.");
            if(mListener != null) {
                mListener.onReceiveLocation(null);
            } 
            stopRequest();
        }
    };
    
    private BDLocationListener mBDLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation newLocation) {
            // Rejects null, a fix at exactly (0,0), and any coordinate equal to Double.MIN_VALUE;
            // a rejected fix leaves the request running, so the timeout can still report null.
            if(newLocation != null
                    && !(newLocation.getLatitude() == 0 && newLocation.getLongitude() == 0)
                    && !(newLocation.getLatitude() == Double.MIN_VALUE)
                    && !(newLocation.getLongitude() == Double.MIN_VALUE)
                    && !(newLocation.getLatitude() == Double.MIN_VALUE)
                    && !(newLocation.getLongitude() == Double.MIN_VALUE)) {
                // Stopping first cancels the timeout and unregisters the listener before the
                // result is delivered.
                stopRequest();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        MyLocation location = new MyLocation(BAIDU_PROVIDER);
                        location.setLatitude(newLocation.getLatitude());
                        location.setLongitude(newLocation.getLongitude());
                        location.setAddress(newLocation.getAddrStr());
                        if(mListener != null) {
                            mListener.onReceiveLocation(location);
                        } 
                    }
                }).start();
            }
        }
    };

    public MyLocationManager(Context context) {
        mContext = context;
        // The looper thread starts as soon as the manager is built.
        mLooperThread = new LooperThread();
    }
    
    
   	private LooperThread mLooperThread;
   	// 子线程
   	class LooperThread extends Thread {
   		/**
   		 * Volatile so that callers of post and postDelayed spinning on another thread see the
   		 * handler once run() assigns it.
   		 */
   		private volatile Handler handler;

   		LooperThread() {
   			this.start();
   		}

   		@Override
   		public void run() {
   			while (true) {
   				// 开线程等待消息，Looper.loop()阻塞处理消息
   				Looper.prepare();
   				// Work arrives as posted Runnables; handleMessage only logs the codes of any plain
   				// messages.
   				handler = new Handler(Looper.myLooper()) {
   					@Override
   					public void handleMessage(Message msg) {
   						Log.i("handleMessage", "" + msg.what);
   					}
   				};
   				Looper.loop();
   			}
   		}
   	}
   	
   	/**
   	 * Spins until the looper thread has created its handler, then queues r to run on that thread.
   	 */
   	public void post(Runnable r) {
		//保证外部调用post时handler已经初始化好了
		while(mLooperThread.handler == null){}
		mLooperThread.handler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		//保证外部调用postDelayed时handler已经初始化好了
		while(mLooperThread.handler == null){}
		mLooperThread.handler.postDelayed(r, delayMillis);
	}

	/**
	 * Drops pending posts of r; stopRequest uses it to cancel the timeout.
	 */
	private void removeCallbacks(Runnable r) {
		while(mLooperThread.handler == null){}
		mLooperThread.handler.removeCallbacks(r);
	}
   	
    /**
     * Returns the first provider listener holding a valid fix, GPS before network, or null; fixes
     * from the LocationClient are not kept here.
     */
    public Location getCurrentLocation() {
        for (int i = 0; i < mLocationListeners.length; i++) {
            Location l = mLocationListeners[i].current();
            if (l != null) {
                return l;
            }
        }
        MyLog.logD("No location received yet.");
        return null;
    }

    /**
     * Keeps the last fix of one platform provider in a reused MyLocation; mValid decides whether
     * current() returns it.
     */
    private class LocationListener implements android.location.LocationListener {
        public LocationListener(String provider) {
            mProvider = provider;
            mLastLocation = new MyLocation(mProvider);
        }

        MyLocation mLastLocation;
        boolean mValid = false;
        String mProvider;

        public void onLocationChanged(final Location newLocation) {
            // A fix at exactly (0,0) is ignored and leaves the request running.
            if(newLocation != null
                    && !(newLocation.getLatitude() == 0 && newLocation.getLongitude() == 0)) {
                stopRequest(); 
                //定位后的处理在线程中进行，可在此加入判断处理策略
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        mLastLocation.set(newLocation);
                        if(mListener != null) {
                            mListener.onReceiveLocation(mLastLocation);
                        }         
                        // Set only after the listener returns, so current() still gives null for
                        // this provider while the callback runs.
                        mValid = true;
                    }
                }).start();
            }
        }

        public void onProviderDisabled(String provider) {
            // A disabled provider's stored fix is no longer returned by current().
            mValid = false;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only out-of-service and temporarily-unavailable states act; the listener then gets
            // null, as on a timeout.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mValid = false;
                    if(mListener != null) {
                        mListener.onReceiveLocation(null);
                    }
                    break;
            }
        }

        public Location current() {
            return mValid ? mLastLocation : null;
        }
    }

    /**
     * Returns at once; the setup runs on the looper thread, so the LocationClient is created
     * there.
     */
    public void requestLocation() {
    	post(new Runnable() {
			
			@Override
			public void run() {
				_requestLocation();
			}
		});
    }
    
    /**
     * Builds both services on the first call and reuses them; the listener is registered again on
     * every call and unregistered in stopRequest.
     */
    private void _requestLocation() {
        MyLog.logD("startReceivingLocationUpdates");
        
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if(mLocationClient == null){
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setScanSpan(0);
            // Asks for an address so getAddrStr has a value to copy into MyLocation.
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            mLocationClient = new LocationClient(mContext);
            mLocationClient.setLocOption(option);
        }
        mLocationClient.registerLocationListener(mBDLocationListener);
        mLocationClient.start();
        mLocationClient.requestLocation();
        // 60 * 1000 = 60000 ms before the timeout reports null.
        postDelayed(mDispatch, 60*1000);
    }

    /**
     * Safe before any request has created the client (AlarmApplication.onTerminate).
     */
    public void stopRequest() {
        // The platform listeners are removed only once the LocationManager exists; a failure on
        // one is logged so the loop still reaches the others and the client is still stopped.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {

                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (final Exception ex) {
                    MyLog.logW("fail to remove location listners, ignore", ex);
                }
            }
            MyLog.logD("stopReceivingLocationUpdates");
        }
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mBDLocationListener);
            mLocationClient.stop();
        }
        // Also runs when the timeout itself calls stopRequest, where there is nothing left to
        // remove.
        removeCallbacks(mDispatch);
    }
}
