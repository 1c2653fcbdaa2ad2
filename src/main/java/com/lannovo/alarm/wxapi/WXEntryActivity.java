package com.lannovo.alarm.wxapi;

import com.lannovo.alarm.auth.BaseWXEntryActivity;

/**
 * weixin callback
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
