/*
 * Three methods, one per kind of result; init and logout report only success and a message, while
 * login also returns the user id, id token and email.
 */
package com.renrovan.sdk.auth.googlelogin;

/**
 * Google 登入结果回调：TGSGLoginInterface 的 Initialize、Login、SwitchAccount、Logout 经此回报
 */
public interface TGSGLoginListener {
    void onInitResult(boolean isSuccess, String message, String data);

    /**
     * status 0=成功 1=取消 2=失败; on failure extra is the error message, on success the JSON
     * extras.
     */
    void onLoginResult(int status, String userId, String idToken, String email, String extra);

    void onLogoutResult(boolean isSuccess, String message);
}
