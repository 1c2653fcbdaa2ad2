/*
 * Holds the REST server host and port as mutable static strings shared across the program.
 */
package com.lannovo.alarm.ccp.tools;

/**
 * Sdk 联调配置类 <BR>
 * &nbsp;&nbsp;引用服务器配置参数
 */
public final class CCPConfig {

    public static String REST_SERVER_ADDRESS = "localhost";
    public static String REST_SERVER_PORT    = "8080";
 
    private CCPConfig() {
        
    }

    public static void release() {
        
    }

}
