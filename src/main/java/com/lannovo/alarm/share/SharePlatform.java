/*
 * The four share targets; menu order is kept separately in DefaultShareView.
 */
package com.lannovo.alarm.share;

public enum SharePlatform {
	Weixin,
    WeixinPengyouquan,
    SinaWeibo,
    QQ
}
