/*
 * Static wrapper around the Android Credential Manager for Sign in with Google, reporting results
 * through a TGSGLoginListener. Initialize must run first. It stores the activity, listener and
 * client id in shared static fields and creates the CredentialManager, and every other call reads
 * that state. Login may clear the stored credential state before asking for a credential,
 * SwitchAccount always clears and then logs in, and Logout only clears and then reports
 * onLogoutResult. googleLogin requests a Google ID token, decodes its user id and profile, and
 * calls onLoginResult with a status code of 0, 1 or 2.
 */
package com.renrovan.sdk.auth.googlelogin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.renrovan.sdk.debug.Debug;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Google 登入接口：Login、Logout、SwitchAccount 的结果经 TGSGLoginListener 回调
 */

public class TGSGLoginInterface {
    private static String TAG = "tgsLog:SDKAuthGoogle";

    /**
     * Shared by all callers, so a later Initialize replaces these fields for everyone.
     */
    private static Activity mActivity = null;
    private static CredentialManager credentialManager;
    /**
     * Stays null if Initialize stops early; googleLogin passes it straight to the sign-in option
     * builder.
     */
    private static String mClientId = null;
    private static TGSGLoginListener mListener = null;
    /**
     * Created once per class load, so login callbacks never run at the same time as each other.
     */
    private static final Executor mLoginExecutor = Executors.newSingleThreadExecutor();
    //loginStatus 0=成功
    private static final int loginSuccess = 0;
    //loginStatus 1=取消
    private static final int loginCancel = 1;
    //loginStatus 2=失败
    private static final int loginFailed = 2;

    /**
     * Continuation for googleClearCredential; the boolean is true only when clearing succeeded.
     */
    private interface GoogleClearCredentialCallback {
        void onResult(boolean success);
    }

    /**
     * Checks run in order and stop at the first failure. A null activity returns silently, a null
     * listener returns after the activity has been stored, and an empty client id is reported as
     * onInitResult(false, ...). A successful CredentialManager creation reports onInitResult(true,
     * "success", "").
     */
    public static void Initialize(Activity activity, String clientId, final TGSGLoginListener listener) {
        Debug.D(TAG, "Native Initialize");
        if(activity == null) {
            Debug.D(TAG, "Initialize: error activity is empty");
            return;
        }
        mActivity = activity;

        if(listener == null) {
            Debug.D(TAG, "Initialize: error listener is empty");
            return;
        }
        mListener = listener;

        if(TextUtils.isEmpty(clientId)) {
            Debug.D(TAG, "Initialize: error AppKey(ClientId) is empty");
            mListener.onInitResult(false, "google login Initialize error: AppKey(ClientId) is empty", "");
            return;
        }
        mClientId = clientId;

        try {
            credentialManager = CredentialManager.Companion.create(mActivity);
            mListener.onInitResult(true, "success", "");
        } catch (Exception e) {
            mListener.onInitResult(false, e.getMessage(), "");
        }
    }

    /**
     * Has no initialisation check of its own. The login runs whether clearing succeeded or not,
     * and any exception thrown synchronously is only logged.
     */
    public static void SwitchAccount() {
        try {
            Debug.D(TAG, "Native SwitchAccount");
            googleClearCredential(new GoogleClearCredentialCallback() {
                @Override
                public void onResult(boolean result) {
                    googleLogin();
                }
            });
        } catch (Exception e) {
            Debug.D(TAG, "Native SwitchAccount e:" + e.getMessage());
        }
    }

    public static void Login(boolean clear) {
        try {
            Debug.D(TAG, "Native Login");
            // Guards only the activity and listener; the client id and credential manager are used
            // as Initialize left them.
            if(mActivity == null || mListener == null) {
                Debug.D("SDKAuthGoogle", "Login: do not Init!");
                return;
            }

            // With clear set, the login starts from the clear callback, once the attempt to reset
            // the stored credential state has finished, whatever its result.
            if(clear) {
                googleClearCredential(new GoogleClearCredentialCallback() {
                    @Override
                    public void onResult(boolean result) {
                        googleLogin();
                    }
                });
            } else {
                googleLogin();
                Debug.D(TAG, "Native Login end");
            }
        } catch (Exception e) {
            Debug.D(TAG, "Native Login e:" + e.getMessage());
        }
    }

    public static void Logout() {
        Debug.D(TAG, "Native Logout");
        try {
            Debug.D(TAG, "Native Logout...signOut");
            googleClearCredential(new GoogleClearCredentialCallback() {
                @Override
                public void onResult(boolean result) {
                    // The listener may be null if Initialize stopped early, and then the logout
                    // result is dropped.
                    if(mListener != null) {
                        mListener.onLogoutResult(result, "");
                    }
                }
            });
        } catch (Exception e) {
            Debug.D(TAG, "Native Logout e:" + e.getMessage());
        }
    }

    /**
     * Always answers through the callback, with true only when the Credential Manager confirms the
     * clear. A missing manager or a thrown exception gives false synchronously.
     */
    private static void googleClearCredential(final GoogleClearCredentialCallback callback) {
        if(credentialManager == null) {
            Debug.D(TAG, "googleClearCredential credentialManager is null");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        try {
            ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();

            // Runnable::run is a direct executor, so the callback runs on whichever thread
            // completes the request; the null argument means no cancellation signal.
            credentialManager.clearCredentialStateAsync(clearCredentialStateRequest, null, Runnable::run,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(@NonNull Void result) {
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }

                        @Override
                        public void onError(@NonNull ClearCredentialException e) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            Debug.D(TAG, "googleClearCredential e:" + e.getMessage());
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    private static void googleLogin() {
        // Has no null checks, so Initialize must already have set the client id, activity and
        // credential manager.
        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(mClientId)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        // One single-thread executor serves every call, so listener callbacks arrive on its
        // background thread, not the main thread.
        credentialManager.getCredentialAsync(
                mActivity,
                request,
                null,
                mLoginExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(@NonNull GetCredentialResponse result) {
                        Credential credential = result.getCredential();

                        // Check if credential is of type Google ID
                        if (credential instanceof CustomCredential) {
                            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                                try {
                                    Debug.D(TAG, "onResult: GoogleIdTokenCredential");
                                    // createFrom parses the credential data bundle and throws if
                                    // it is not a valid Google ID token, which lands in the outer
                                    // catch below as loginFailed.
                                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                                    String accessToken = googleIdTokenCredential.getIdToken();
                                    String email = googleIdTokenCredential.getId();

                                    // Take the user id from the "sub" claim of the JWT payload.
                                    String userId = "AUTH_BY_JWT";
                                    try {
                                        // A JWT is header.payload.signature in base64url, so part
                                        // 1 is the payload; if it decodes to {"sub":"1234",...},
                                        // userId becomes "1234". A token with no dot, bad base64
                                        // or no sub claim leaves the AUTH_BY_JWT placeholder.
                                        byte[] decoded = Base64.decode(accessToken.split("\\.")[1], Base64.URL_SAFE);
                                        String payload = new String(decoded, StandardCharsets.UTF_8);
                                        JSONObject payloadObj = new JSONObject(payload);
                                        userId = payloadObj.get("sub").toString();
                                    } catch (Exception e) {
                                        Debug.D(TAG, "Received an invalid google id token response, ex=" + e);
                                    }

                                    // org.json drops a key when its value is null, so missing name
                                    // fields are simply absent from the profile JSON.
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("tokenId", accessToken);
                                    jobj.put("email", email);
                                    jobj.put("displayName", googleIdTokenCredential.getDisplayName());
                                    jobj.put("givenName", googleIdTokenCredential.getGivenName());
                                    jobj.put("familyName", googleIdTokenCredential.getFamilyName());

                                    if (googleIdTokenCredential.getProfilePictureUri() != null) {
                                        jobj.put("photoUrl", googleIdTokenCredential.getProfilePictureUri().toString());
                                    }

                                    if(mListener != null) {
                                        // Arguments are the status, user id, ID token, the
                                        // credential id (also stored as email) and the profile
                                        // JSON. On failure the last argument carries the error
                                        // text instead.
                                        mListener.onLoginResult(loginSuccess,
                                                userId,
                                                googleIdTokenCredential.getIdToken(),
                                                googleIdTokenCredential.getId(),
                                                jobj.toString());
                                    }
                                } catch (Exception e) {
                                    Debug.D(TAG, "Received an invalid google id token response, ex=" + e);
                                    if(mListener != null) {
                                        mListener.onLoginResult(loginFailed,
                                                "",
                                                "",
                                                "",
                                                e.getMessage());
                                    }
                                }
                            } else {
                                // The credential is a custom one but not of the Google ID token
                                // type.
                                Debug.D(TAG, "onResult: CustomCredential");
                                if(mListener != null) {
                                    mListener.onLoginResult(loginFailed,
                                            "",
                                            "",
                                            "",
                                            "Received an invalid google id token response");
                                }
                            }
                        } else {
                            Debug.D(TAG, "onResult not CustomCredential: CustomCredential");
                            if(mListener != null) {
                                mListener.onLoginResult(loginFailed,
                                        "",
                                        "",
                                        "",
                                        "Received an invalid google id token response, not CustomCredential");
                            }
                        }
                    }
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        Debug.D(TAG, "onError: " + e.getMessage());
                        // Only a user cancellation maps to loginCancel, and every other credential
                        // error is reported as loginFailed.
                        int loginStatus = loginFailed;

                        if (e instanceof GetCredentialCancellationException) {
                            loginStatus = loginCancel;
                        }

                        if(mListener != null) {
                            mListener.onLoginResult(loginStatus,
                                    "",
                                    "",
                                    "",
                                    e.getMessage());
                        }
                    }
                });
    }
}
