/*
 * Response wrapping a list of IM groups, which starts as an empty list rather than null.
 */
package com.lannovo.alarm.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

import java.util.ArrayList;

/**
 * 即时通讯群组列表实体类
 */
public class IMGroupList extends Response{

	private static final long serialVersionUID = -4170604618701147049L;

	public ArrayList<IMGroup> iMGroups = new ArrayList<IMGroup>();
	
}
