/*
 * Instant-messaging group record carried as a Response: id, name, member count, join mode,
 * description, creation time, owner and permission.
 */
package com.lannovo.alarm.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

/**
 * 即时通讯群组类
 */
public class IMGroup extends Response {

	//群组验证模式 选择从哪个模块加群（群验证，公开群，私有群）
	public static final int MODEL_GROUP_AUTHENTICATION = 1;
	public static final int MODEL_GROUP_PRIVATE = 2;
	public static final int MODEL_GROUP_PUBLIC = 0;
	private static final long serialVersionUID = 1317673848969906965L;

	public String groupId = null; //群组ID
	public String name = null; //群组名
	/**
	 * Member count is kept as text, not as a number.
	 */
	public String count; //群成员数量
	public String type = null; //类型，公开群，验证群，私有群
	public String declared = null; //群简介
	public String createdDate = null; //创建时间
	public String owner; //创建者
	public String permission = null;
}
