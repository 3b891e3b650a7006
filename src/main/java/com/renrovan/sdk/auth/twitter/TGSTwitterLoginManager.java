/*
 * Runs a Twitter OAuth 2 sign-in through the AppAuth library and reports each outcome to one
 * static listener. Initialize checks and stores the activity, listener, client id, secret and
 * redirect URI. Login then builds an authorization request from those static fields and starts it
 * with a fresh AuthorizationService. The result comes back to the nested receiver activity, which
 * exchanges the code for a token through that same static service and hands the access token, or
 * an error text, to the listener. Initialize must run before Login, and Login before the result
 * arrives, in the same process.
 */
package com.renrovan.sdk.auth.twitter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.renrovan.sdk.debug.Debug;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;

public class TGSTwitterLoginManager {

    static private String TAG = "TGSTwitterLogin";
    public static Activity mActivity;
    /**
     * Shared by the init and login results. Initialize sets it first, even to null, so later
     * results go to the listener of the most recent Initialize call.
     */
    static private TGSTwitterLoginListener mListener;
    //clientID
    static private String clientId = "YOUR_TWITTER_CLIENT_ID";
    static private String clientSecret = "YOUR_TWITTER_CLIENT_SECRET";
    //redirectUrl
    static private String redirectUrl = "tgs://";

    /**
     * Static so that the receiver activity, which the system creates, can run the token exchange
     * on the service that started the request.
     */
    static private AuthorizationService authService;
    static private int TwitterAuth = 10087;
    /**
     * Checks run in this order: activity, listener, client id, secret, redirect URI. The first
     * failure stops the call with one failed init callback. Each value is stored as soon as its
     * check passes, so a call that fails on the secret has still replaced the activity and client
     * id. A null listener gets no callback at all, because mListener is already null by then.
     */
    public static void Initialize(Activity activity, String clientID, String redirectUrl, String clientSecret, TGSTwitterLoginListener listener){
        Debug.D(TAG,"Native Initialize");
        mListener = listener;
        if(activity == null){
            Debug.D(TAG, "Initialize: error activity is empty");
            ExecuteInitCallback(false,"twitter login Initialize error: activity is null","");
            return;
        }
        mActivity = activity;
        if(listener == null){
            Debug.D(TAG, "Initialize: error listener is empty");
            ExecuteInitCallback(false,"twitter login Initialize error: listener is null","");
            return;
        }
        if(TextUtils.isEmpty(clientID)){
            Debug.D(TAG, "Initialize: error AppId (ClientId) is empty");
            ExecuteInitCallback(false,"twitter login Initialize error: AppId (ClientId) is empty","");
            return;
        }
        clientId = clientID;

        if(TextUtils.isEmpty(clientSecret)){
            Debug.D(TAG, "Initialize: error AppKey (clientSecret) is empty");
            ExecuteInitCallback(false,"twitter login Initialize error: AppKey (clientSecret) is empty","");
            return;
        }
        TGSTwitterLoginManager.clientSecret = clientSecret;

        if(TextUtils.isEmpty(redirectUrl)){
            Debug.D(TAG, "Initialize: error redirectUrl is empty");
            ExecuteInitCallback(false,"twitter login Initialize error: redirectUrl is empty","");
            return;
        }
        TGSTwitterLoginManager.redirectUrl = redirectUrl;

        ExecuteInitCallback(true,"success","");

    }

    public static void Login(){

        Debug.D(TAG,"Twitter Login Start.");
        // Fixed authorization and token endpoints, so no discovery request is made.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse("https://twitter.com/i/oauth2/authorize"),
                Uri.parse("https://api.twitter.com/2/oauth2/token"));

        // Asks for the code response type with read scopes for tweets and users, using the client
        // id and redirect URI that Initialize last stored.
        AuthorizationRequest authRequest =
                new AuthorizationRequest.Builder(
                        serviceConfiguration,
                        clientId,
                        "code",
                        Uri.parse(redirectUrl))
                        .setScope("tweet.read users.read")
                        .build();
        // The receiver activity uses this field for the token exchange, so Login must have run in
        // this process before the redirect arrives. The service of an earlier Login is disposed.
        if (authService != null) {
            authService.dispose();
        }
        authService = new AuthorizationService(mActivity);

        // From API 31 (S) a PendingIntent must state its mutability, hence the version split. Both
        // intents target the receiver activity, so completion and cancellation both arrive there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //mutable PendingIntent: AppAuth fills the result into it when sending
            authService.performAuthorizationRequest(
                    authRequest,
                    PendingIntent.getActivity(mActivity, 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_MUTABLE),
                    PendingIntent.getActivity(mActivity, 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_MUTABLE)
            );
        }else {
            //one-shot PendingIntent
            authService.performAuthorizationRequest(
                    authRequest,
                    PendingIntent.getActivity(mActivity, 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_ONE_SHOT),
                    PendingIntent.getActivity(mActivity, 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class), PendingIntent.FLAG_ONE_SHOT)
            );
        }

    }

    public static class TwitterRedirectUriReceiverActivity extends RedirectUriReceiverActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(getIntent());
            AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
            // An intent that carries neither a response nor an error is ignored, and no callback
            // is sent.
            if (ex == null && resp == null){
                return;
            }
            // Reached only with a non-null exception, because the case where both are null has
            // already returned.
            if (resp == null) {
                Debug.D(TAG,"Twitter Login Failed.error is:" + ex.errorDescription);
                ExecuteLoginCallback(false,"Twitter Login Failed.error is:" + ex.errorDescription,"");
            }else{
                Debug.D(TAG,"Twitter Redirect Success.");

                // Uses the static authService from Login. The callback gets either a token
                // response or an exception, and only the access token is passed on as data.
                authService.performTokenRequest(resp.createTokenExchangeRequest(), (tokenResponse, exception) -> {
                    if (tokenResponse != null) {
                        Debug.D(TAG,"Twitter Login Success.");
                        ExecuteLoginCallback(true,"Twitter Login Success.",tokenResponse.accessToken);
                    } else {
                        Debug.D(TAG,"Twitter Login Failed.error is:" + exception.errorDescription);
                        ExecuteLoginCallback(false,"Twitter Login Failed.error is:" + exception.errorDescription,"");
                    }
                });
            }
        }
    }

    /**
     * Nothing is delivered while no listener is set. Failure calls pass an empty data string.
     */
    public static void  ExecuteInitCallback(boolean isSuccess, String errorMessage,String data){
        if(mListener == null){
            return;
        }
        mListener.onInitResult(isSuccess,errorMessage,data);
    }

    public static void  ExecuteLoginCallback(boolean isSuccess, String errorMessage, String data){
        if(mListener == null){
            return;
        }
        mListener.onLoginResult(isSuccess,errorMessage,data);
    }
}
