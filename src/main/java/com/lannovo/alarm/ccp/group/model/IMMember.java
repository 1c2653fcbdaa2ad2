package com.lannovo.alarm.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

/**
 * 即时通讯群组成员实体类
 */
public class IMMember extends Response{
	
	/**
	 * Changing this breaks deserialization of earlier serialized members.
	 */
	private static final long serialVersionUID = 604352159818994119L;
	
	public String voipAccount = null; //Voip号
	public String displayName = null; //显示名
	public String sex = null; //性别
	public String birth = null; //生日
	public String tel = null; //电话
	public String sign = null; //签名
	public String mail = null; //邮箱
	public String remark = null; //备注
	public String belong = null; //关联项目
	public int isBan = 0; //禁言标识符
	public int rule = 0; //群组成员权限
}
