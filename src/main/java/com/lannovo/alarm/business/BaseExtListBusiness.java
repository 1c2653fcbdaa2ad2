/*
 * Extends the paging base with an Ext holder of user, ring, count and favourite/like maps that
 * subclasses fill from server responses; every map starts empty.
 */
package com.lannovo.alarm.business;

import android.annotation.SuppressLint;

import com.lannovo.alarm.model.Count;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.User;

import java.util.HashMap;

public abstract class BaseExtListBusiness extends BaseListBusiness {
    
    protected Ext mExt;
    
    /**
     * Each map is created here so subclasses can merge into them with putAll without null checks;
     * the annotation silences lint's SparseArray suggestion.
     */
    @SuppressLint("UseSparseArrays")
    public BaseExtListBusiness() {
        mExt = new Ext();
        mExt.mUserMap = new HashMap<>();
        mExt.mCount = new Count();
        mExt.mCount.mRingCommentMap = new HashMap<>();
        mExt.mCount.mRingFavMap = new HashMap<>();
        mExt.mCount.mRingLikeMap = new HashMap<>();
        mExt.mCount.mRingPlayMap = new HashMap<>();
        mExt.mCount.mRingUseMap = new HashMap<>();
        mExt.mRingMap = new HashMap<>();
        mExt.mIsFavMap = new HashMap<>();
        mExt.mIsLikeMap = new HashMap<>();
    }
    
    public Ext getExt() {
        return mExt;
    }

    /**
     * Returns null for a uid that no response has merged in.
     */
    public User getExtUser(String uid) {
        return mExt.mUserMap.get(uid);
    }
    
    public Count getExtCount() {
        return mExt.mCount;
    }
    
    @Override
    public void destory() {
        mExt.mUserMap.clear();
        super.destory();
    }

}
