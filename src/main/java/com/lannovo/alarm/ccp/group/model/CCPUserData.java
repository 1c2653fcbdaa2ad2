/*
 * Holds one user's display data (id, nickname, head image copied from a User by setUserData) plus
 * a rock-paper-scissors bet and per-round flags.
 */
package com.lannovo.alarm.ccp.group.model;

import com.lannovo.alarm.model.User;

public class CCPUserData {
	public String uid;
	public String name;
	public String head;
	//0 石头，1剪刀，2布
	public static final int  BET_CONTENT_STONE=0;
	public static final int BET_CONTENT_SCISSORS=1;
	public static final int BET_CONTENT_CLOTH=2;
	public static final int BET_CONTENT_NONE=3;
	/**
	 * Starts at BET_CONTENT_NONE (3), meaning no bet placed yet.
	 */
	public int bet=BET_CONTENT_NONE;
	
	// type 标示 0 --- 3  0 手气最佳 1 手气最差 2 duo 3 pao
	public int type;
	public boolean select=false;
	public boolean hide=false;
	public String first;
	public String loser;
	
	public void setUserData(User user){
		if(user!=null){
			uid=user.mUserId;
			name=user.mNickName;
			head=user.mHeadImageName;
			
		}
		
	}
}
