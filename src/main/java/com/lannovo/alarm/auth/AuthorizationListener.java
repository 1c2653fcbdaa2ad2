/*
 * Callback contract for the three outcomes of a social login: success, cancel or failure.
 */
package com.lannovo.alarm.auth;

public interface AuthorizationListener {
    void onSuccess(AuthUser authUser);

    void onCancel();

    void onFailure(int code, String msg);
}
