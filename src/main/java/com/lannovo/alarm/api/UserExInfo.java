/*
 * Serializable holder for a user's extra profile data, here one hobby string.
 */
package com.lannovo.alarm.api;

import java.io.Serializable;

public class UserExInfo implements Serializable {
    private static final long serialVersionUID = 8599503335410399604L;
    public String hobby; // 爱好
}
