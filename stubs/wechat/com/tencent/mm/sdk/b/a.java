// Stand-in for the WeChat SDK's internal log class; the app sets its static "level" by reflection.
package com.tencent.mm.sdk.b;

public class a {

    public static int level = 6;
}
