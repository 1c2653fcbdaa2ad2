/*
 * Response wrapping a group's member list, which starts as an empty list rather than null.
 */
package com.lannovo.alarm.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

import java.util.ArrayList;

/**
 * 即时通讯群组成员列表
 * 
 */
public class IMGroupMemberList extends Response {
	private static final long serialVersionUID = -1154987697316036493L;
	public ArrayList<IMMember> iMMemberList = new ArrayList<IMMember>();
}
