/*
 * Custom content of an XG pass-through push, parsed from JSON by Gson into its short public
 * fields. The parameter map p holds the type, subject id or URL. The action a selects the kind of
 * target. isSubject, isMessage and isBrowser test a against the host constants. isComment and
 * isNotice test mType, which must first be copied from p by the caller.
 */
package com.lannovo.alarm.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 信鸽透传消息的自定义内容，字段名与JSON中的键一致
 */
public class XGCustomMessage implements Serializable {
	public static final String KEY_TYPE = "type";
	/**
	 * Same key as KEY_PARAMS; both read the "params" entry of p.
	 */
	public static final String KEY_URL = "params";
	
	private static final long serialVersionUID = -6121253262348493319L;
	
	// 参数
	public HashMap<String, String> p;
	
	public String f;

	public String b;

	/**
	 * No JSON key fills this field by its name; SchemaManager copies p's "type" entry into it
	 * before isComment or isNotice are called.
	 */
	public String mType;

	public String t;

	// 动作：Subject / Message / Brower
	public String a;
	
	public String e;
	
	public boolean isComment() {
		return Comment.isComment(mType);
	}

	public boolean isNotice() {
		return Notice.isNotice(mType);
	}
	
	public static final String HOST_SUBJECT = "Subject";	
	public static final String HOST_MESSAGE = "Message";	
	public static final String HOST_BROWER = "Brower";	
	
	public static final String KEY_PARAMS = "params";	
	public static final String KEY_SUBJECT_ID = "subjectId";
	
	/**
	 * The constant comes first in each equals, so a null action gives false rather than throwing.
	 */
	public boolean isSubject(){
		return HOST_SUBJECT.equals(a);
	}
	
	public boolean isMessage(){
		return HOST_MESSAGE.equals(a);
	}
	
	public boolean isBrowser(){
		return HOST_BROWER.equals(a);
	}
}
