/*
 * Single process-wide entry point that routes a share request for a SharePlatform to a
 * per-platform executor bound to the current Activity. Executors are created lazily on first use
 * and discarded whenever getInstance sees a different Activity, so each is rebuilt against the
 * newest screen. isPlatformSupport and share both map the four enum values onto these cached
 * executors.
 */
package com.lannovo.alarm.share;

import android.app.Activity;

public class ShareManager {
    public static final String TAG = "FB_SHARE";

	private static ShareManager sInstance;
	private Activity mContext;
    private WeixinExecutor mWeixinExecutor;
    private WeixinPengyouExecutor mWeixinPengyouExecutor;
    private SinaWeiboExecutor mSinaWeiboExecutor;
    private QQExecutor mQZoneExecutor;

	private ShareManager(Activity context) {
		mContext = context;
	}

	/**
	 * The latest non-null context is kept and existing executors are dropped. A null context is
	 * rejected only while no instance exists.
	 */
	public static ShareManager getInstance(Activity context) {
		// Double-checked creation: the null check outside the lock skips locking once the instance
		// exists, and the check inside keeps two threads from both creating it.
		if (sInstance == null) {
			synchronized(ShareManager.class) {
				if (sInstance == null) {
					if (context == null) {
						throw new IllegalArgumentException("The context must not be null.");
                    }
					sInstance = new ShareManager(context);
				}
			}
		}
		// Compared by identity; passing the Activity already held keeps the cached executors.
		if (context != null && sInstance.mContext != context) {
			sInstance.switchContext(context);
		}
		return sInstance;
	}

	private synchronized void switchContext(Activity context) {
		mContext = context;
		mWeixinExecutor = null;
		mWeixinPengyouExecutor = null;
		mSinaWeiboExecutor = null;
		mQZoneExecutor = null;
	}

    /**
     * Synchronized on the instance like switchContext, so a lazy creation here cannot interleave
     * with a context switch.
     */
    private synchronized boolean isSinaWeiboSupport() {
        if (mSinaWeiboExecutor == null) {
            mSinaWeiboExecutor = new SinaWeiboExecutor(mContext);
        }
        return mSinaWeiboExecutor.isSupport();
    }

    private synchronized boolean isWeixinPengyouquanSupport() {
        if (mWeixinPengyouExecutor == null) {
            mWeixinPengyouExecutor = new WeixinPengyouExecutor(mContext);
        }
        return mWeixinPengyouExecutor.isSupport();
    }

    private synchronized boolean isWeixinSupport() {
        if (mWeixinExecutor == null) {
            mWeixinExecutor = new WeixinExecutor(mContext);
        }
        return mWeixinExecutor.isSupport();
    }


    private synchronized boolean isQZoneSupport() {
        if (mQZoneExecutor == null) {
            mQZoneExecutor = new QQExecutor(mContext);
        }
        return mQZoneExecutor.isSupport();
    }





    public boolean isPlatformSupport(SharePlatform pt) {
		boolean supported = false;
		// Switching on a null pt throws NullPointerException; a value with no case leaves
		// supported false.
		switch (pt) {
            case Weixin:
                supported = isWeixinSupport();
                break;
            case WeixinPengyouquan:
                supported = isWeixinPengyouquanSupport();
                break;
            case SinaWeibo:
                supported = isSinaWeiboSupport();
                break;
            case QQ:
                supported = isQZoneSupport();
                break;
        }
        return supported;
    }
    
	/**
	 * Builds each executor on demand against the current Activity; a null or unlisted platform
	 * reaches the final else and throws IllegalArgumentException.
	 */
	public boolean share(SharePlatform sp, ShareContent content, ShareListener listener) {
		boolean result = false;
        if (sp == SharePlatform.Weixin) {
            if (mWeixinExecutor == null) {
                mWeixinExecutor = new WeixinExecutor(mContext);
            }
            result = mWeixinExecutor.share(content, listener);
        } else if (sp == SharePlatform.WeixinPengyouquan) {
            if (mWeixinPengyouExecutor == null) {
                mWeixinPengyouExecutor = new WeixinPengyouExecutor(mContext);
            }
            result = mWeixinPengyouExecutor.share(content, listener);
        } else if (sp == SharePlatform.QQ) {
            if (mQZoneExecutor == null) {
                mQZoneExecutor = new QQExecutor(mContext);
            }
            result = mQZoneExecutor.share(content, listener);
        } else if (sp == SharePlatform.SinaWeibo) {
            if (mSinaWeiboExecutor == null) {
                mSinaWeiboExecutor = new SinaWeiboExecutor(mContext);
            }
            result = mSinaWeiboExecutor.share(content, listener);
        } else {
            throw new IllegalArgumentException("Does not support the SharePlatform of " + sp + ".");
        }
		return result;
	}

}
