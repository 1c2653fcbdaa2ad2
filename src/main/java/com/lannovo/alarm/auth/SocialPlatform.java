/*
 * WEIXIN keys WeixinOAuth's saved AuthUser; SinaWeiboOAuth saves nothing under SINAWEIBO.
 */
package com.lannovo.alarm.auth;

/**
 * Social login platforms. The name is the SessionManager key.
 */
public enum SocialPlatform {
    SINAWEIBO, QZONE, WEIXIN
}
