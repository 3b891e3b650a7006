/*
 * Sets up the default Firebase app for push messaging, either from ids found in a bundled
 * google-services JSON asset or from ids passed in, then fetches the installation id and messaging
 * token and asks for the Android 13 notification permission. All work goes through the one shared
 * instance from getInstance, whose listener fields link token results and incoming messages to the
 * SDK caller. Results reach callers through Utils.notifySdkFinish with numeric codes, often
 * asynchronously, while the boolean returns say whether the call got past its checks.
 * requestInstanceId and checkDependencyAvailable initialise on demand, but requestToken needs
 * initial to have succeeded first. The saved-request preference helpers read the activity stored
 * by requestPermission, so they run only after it.
 */
package com.renrovan.sdk.push.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renrovan.sdk.android.R;
import com.renrovan.sdk.core.OnSDKChange;
import com.renrovan.sdk.core.OnSDKFinish;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.json.Json;
import com.renrovan.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FirebasePush is a class about firebase cloud messaging(FCM).
 * To connection and communication with the server on FCM,such as request token,receive message.
 *
 */
public class FirebasePush {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * listeners and permission state below.
     */
    private static final FirebasePush mFirebasePush = new FirebasePush();

    /**
     * Set by setMessageReceivedListener; notifyMessageReceived passes it each received
     * notification body, or an empty string when there is none.
     */
    private OnSDKChange mOnMessageReceive;
    /**
     * Set by setTokenUpdateListener and called only after requestToken gets a non-empty token.
     */
    private OnSDKChange mTokenUpdate;

    /**
     * Kept between calls so a later rationale request reuses the same dialog; the cancel and
     * dismiss listeners clear it only when the closing dialog is this one.
     */
    private AlertDialog mPermissionAlertDialog;
    /**
     * Stored by requestPermission and read by the saved-request helpers, which need it to reach
     * SharedPreferences.
     */
    private Activity mActivity;
    /**
     * Pushed to FirebaseMessaging on each requestToken; authInitEnabled changes it, and it starts
     * as off.
     */
    private boolean mAutoInitEnabled = false;
    /**
     * Preferences file and boolean key that record that a notification permission request has been
     * made.
     */
    private String spName = "tgs.firebase.push";
    private String spKey = "isRequested";
    private FirebasePush() {
    }

    /**
     * Reads the Firebase ids from assets and hands them to the five-argument initial, which does
     * the real setup. Config problems found here report 2007, while an id still missing when it
     * reaches the other overload reports 2005; an app that already exists reports 2000 and returns
     * false.
     */
    public boolean initial(Context context, OnSDKFinish listener) {
        if (isInitialed()) {
            Debug.D("Not need initial firebase push while already initialed.");
            Utils.notifySdkFinish(2000, "Already initialed.", null, listener);
            return false;
        }

        // A null context takes the same failure path as a context without assets.
        AssetManager assets = context != null ? context.getAssets() : null;
        if (assets == null) {
            Debug.D("Fail initial firebase push while context invalid." + context);
            Utils.notifySdkFinish(2007, "Context invalid.", null, listener);
            return false;
        }

        // google-services-desktop.json is tried only when the first asset is missing, unparsable
        // or an empty object.
        JSONObject jsonObject = readAssetJson(assets, "google-services.json");
        if (jsonObject == null || jsonObject.length() <= 0) {
            jsonObject = readAssetJson(assets, "google-services-desktop.json");
        }
        if (jsonObject == null || jsonObject.length() <= 0) {
            Debug.D("Fail initial firebase push while json invalid." + jsonObject);
            Utils.notifySdkFinish(2007, "Json invalid.", null, listener);
            return false;
        }

        // The package name picks the client entry whose android_client_info.package_name matches
        // it exactly.
        String packageName = context.getPackageName();
        if (packageName == null || packageName.length() <= 0) {
            Debug.D("Fail initial firebase push while game app package name invalid." + packageName);
            Utils.notifySdkFinish(2007, "Game app package name invalid.", null, listener);
            return false;
        }

        JSONObject jsonProjectInfo = jsonObject.optJSONObject("project_info");
        String projectId = jsonProjectInfo != null ? jsonProjectInfo.optString("project_id") : null;
        if (projectId == null || projectId.length() <= 0) {
            Debug.D("Fail initial firebase push while project id invalid." + projectId);
            Utils.notifySdkFinish(2007, "Project id invalid.", null, listener);
            return false;
        }

        // A missing client array gives -1 here, so the loop runs zero times and appId and apiKey
        // stay null, which the other overload then rejects as an invalid app id.
        JSONArray jsonClientArray = jsonObject.optJSONArray("client");
        int clientIndex, clientNumber = jsonClientArray != null ? jsonClientArray.length() : -1;
        String appId = null, apiKey = null;
        // The loop does not stop at a match: a later client with the same package overwrites
        // appId, and overwrites apiKey only if it has a non-empty key. Example: clients for
        // other.pkg and for this package with api_key entries whose current_key is "" then "K"
        // yield that second client's mobilesdk_app_id and apiKey "K".
        for (clientIndex = 0; clientIndex < clientNumber; clientIndex++) {
            JSONObject jsonClient = jsonClientArray.optJSONObject(clientIndex);
            if (jsonClient == null) {
                continue;
            }

            JSONObject clientInfo = jsonClient.optJSONObject("client_info");
            JSONObject androidInfo = clientInfo != null ? clientInfo.optJSONObject("android_client_info") : null;
            String appPackageName = androidInfo != null ? androidInfo.optString("package_name") : null;
            if (appPackageName == null || !appPackageName.equals(packageName)) {
                continue;
            }

            // clientInfo cannot be null here, because a null client_info leaves appPackageName
            // null and the entry is skipped above.
            appId = clientInfo.optString("mobilesdk_app_id");
            JSONArray apiKeyArray = jsonClient.optJSONArray("api_key");
            int apiKeyIndex, apiKeyNumber = apiKeyArray != null ? apiKeyArray.length() : -1;
            // Takes the first entry with a non-empty current_key; blank entries and non-object
            // entries are passed over.
            for (apiKeyIndex = 0; apiKeyIndex < apiKeyNumber; apiKeyIndex++) {
                JSONObject jsonApiKey = apiKeyArray.optJSONObject(apiKeyIndex);
                if (jsonApiKey == null) {
                    continue;
                }
                String curApiKey = jsonApiKey.optString("current_key");
                if (curApiKey != null && curApiKey.length() > 0) {
                    apiKey = curApiKey;
                    break;
                }
            }
        }

        return initial(context, appId, projectId, apiKey, listener);
    }

    /**
     * Checks each id in order and reports the first empty one with 2005, then builds
     * FirebaseOptions and initialises the default app. Success is judged by calling isInitialed
     * afterwards rather than by the returned app, and any exception from Firebase is reported with
     * 2009 and false.
     */
    public boolean initial(Context context, String appId, String projectId, String apiKey, OnSDKFinish listener) {
        if (context == null) {
            Debug.D("Fail initial firebase push while context INVALID.");
            Utils.notifySdkFinish(2005, "Context invalid.", null, listener);
            return false;
        }

        if (appId == null || appId.length() <= 0) {
            Debug.D("Fail initial firebase push while app id INVALID.");
            Utils.notifySdkFinish(2005, "App id invalid.", null, listener);
            return false;
        }

        if (projectId == null || projectId.length() <= 0) {
            Debug.D("Fail initial firebase push while project id INVALID.");
            Utils.notifySdkFinish(2005, "Project id invalid.", null, listener);
            return false;
        }

        if (apiKey == null || apiKey.length() <= 0) {
            Debug.D("Fail initial firebase push while api key INVALID.");
            Utils.notifySdkFinish(2005, "Api key invalid.", null, listener);
            return false;
        }

        // Checked after the argument checks, so bad arguments are reported even when an app
        // already exists.
        if (isInitialed()) {
            Debug.D("Not need initial firebase push while already initialed.");
            Utils.notifySdkFinish(2000, "Already initialed.", null, listener);
            return false;
        }

        try {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setApiKey(apiKey)
                    .build());
            if (isInitialed()) {
                Debug.D("Succeed initial firebase push.");
                Utils.notifySdkFinish(2000, null, null, listener);
            } else {
                Debug.D("Fail initial firebase push.");
                Utils.notifySdkFinish(2001, "Initial failed.", null, listener);
                return false;
            }
        } catch (Exception e) {
            Debug.D("Exception request firebase push token while initialing.e=" + e);
            e.printStackTrace();
            Utils.notifySdkFinish(2009, "Exception.e=" + e, null, listener);
            return false;
        }

        return true;
    }

    /**
     * FirebaseApp.getInstance throws when no default app exists; that exception is swallowed so
     * this returns false.
     */
    public boolean isInitialed() {
        boolean result = false;
        try {
            result = FirebaseApp.getInstance() != null;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Initialises from assets on demand with no listener, so an initial failure shows up here only
     * as 2007 "Initial failed.". The installation id arrives later through the listener with 2000
     * or 2001; the return value is true once the completion listener is attached, not when the id
     * is known.
     */
    public boolean requestInstanceId(Context context, OnSDKFinish listener) {
        if (!isInitialed()) {
            Debug.D("To init firebase push before request instance id.");
            FirebasePush.getInstance().initial(context, null);
            if (!isInitialed()) {
                Debug.D("Fail request firebase push instance id while init failed.");
                Utils.notifySdkFinish(2007, "Initial failed.", null, listener);
                return false;
            }
        }

        FirebaseInstallations installations = FirebaseInstallations.getInstance();
        Task<String> installationsId = installations != null ? installations.getId() : null;
        if (installationsId == null) {
            Debug.D("Fail request firebase push instance id while installations invalid.installations=" + installations);
            Utils.notifySdkFinish(2007, "Installations invalid.", null, listener);
            return false;
        }

        // addOnCompleteListener returns the task, so the comparison with null is true whenever the
        // listener is registered.
        return installationsId.addOnCompleteListener(task -> {
            if (task != null && task.isSuccessful()) {
                String instanceId = task.getResult();
                Debug.D("Succeed request firebase instance id." + instanceId);
                Utils.notifySdkFinish(2000, "Succeed", instanceId, listener);
            } else {
                Debug.D("Fail request firebase instance id." + (task != null ? task.getException() : ""));
                Utils.notifySdkFinish(2001, "Request result failed.", null, listener);
            }
        }) != null;
    }

    /**
     * Unlike requestInstanceId, this does not initialise on demand; without a prior successful
     * initial it reports 2007 at once.
     */
    public boolean requestToken(Context context, OnSDKFinish listener) {
        if (!isInitialed()) {
            Debug.D("Fail request firebase app token while NOT initialed.");
            Utils.notifySdkFinish(2007, "Not initialed.", null, listener);
            return false;
        }

        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        if (instance == null) {
            Debug.D("Fail request firebase app token while firebase messaging invalid.");
            Utils.notifySdkFinish(2007, "Firebase messaging invalid.", null, listener);
            return false;
        }

        Debug.D("Requesting firebase app token.");
        // The auto-init setting is applied before each token fetch, so a change through
        // authInitEnabled takes effect on the next call here.
        instance.setAutoInitEnabled(mAutoInitEnabled);
        return instance.getToken().addOnCompleteListener(task -> {
            if (task != null && task.isSuccessful()) {
                String token = task.getResult();
                Debug.D("Succeed request firebase app token." + token);
                Utils.notifySdkFinish(2000, "Succeed", token, listener);
                // The caller's listener hears the token first, then the registered token update
                // listener, if there is one.
                FirebasePush.getInstance().notifyTokenReceived(token);
            } else {
                Debug.D("Fail request firebase app token." + (task != null ? task.getException() : ""));
                Utils.notifySdkFinish(2001, "Request result failed.", null, listener);
            }
        }) != null;
    }

    /**
     * Replaces any earlier listener; passing null stops token update calls.
     */
    public boolean setTokenUpdateListener(OnSDKChange listener) {
        mTokenUpdate = listener;
        return true;
    }

    public boolean setMessageReceivedListener(OnSDKChange listener) {
        mOnMessageReceive = listener;
        return true;
    }

    /**
     * Returns true only when the value actually changes; the new value reaches Firebase at the
     * next requestToken.
     */
    public boolean authInitEnabled(boolean newInitEnabled) {
        boolean changed = newInitEnabled != mAutoInitEnabled;
        if (changed) {
            mAutoInitEnabled = newInitEnabled;
        }
        return changed;
    }

    /**
     * Initialises on demand like requestInstanceId, then reports the Google Play services status
     * code as the result string. Only ConnectionResult.SUCCESS maps to 2000; anything else,
     * including -1 when no GoogleApiAvailability instance is returned, maps to 2001.
     */
    public void checkDependencyAvailable(Context context, OnSDKFinish listener) {
        if (context == null) {
            Debug.D("Fail check firebase push dependency available while context invalid.");
            Utils.notifySdkFinish(2005, "Context invalid", null, listener);
            return;
        }

        if (!isInitialed()) {
            Debug.D("To init firebase push before check firebase dependency available.");
            FirebasePush.getInstance().initial(context, null);
            if (!isInitialed()) {
                Debug.D("Fail check firebase dependency available while init failed.");
                Utils.notifySdkFinish(2007, "Initial failed.", null, listener);
                return;
            }
        }

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance != null ? instance.isGooglePlayServicesAvailable(context) : -1;
        int code = (result == ConnectionResult.SUCCESS) ? 2000 : 2001;
        Utils.notifySdkFinish(code, "Checked.", "" + result, listener);
    }

    /**
     * Takes the first branch that applies, in this order: null activity, below Android 13, a
     * request already recorded in preferences, permission already granted, rationale dialog,
     * AppCompatActivity registry launch, then a plain system request. The recorded flag is checked
     * before the grant state, so once any request path has run, later calls report 2000 without
     * asking again, whatever the user chose.
     */
    public boolean requestPermission(Activity activity, OnSDKFinish listener) {
        // Stored before the null check, because the preference helpers below read mActivity rather
        // than the argument.
        mActivity  = activity;
        if (activity == null) {
            Debug.D("Fail request firebase push permission while activity is invalid.");
            Utils.notifySdkFinish(2005, "Activity is invalid.", null, listener);
            return false;

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // no need request permission while less than android 13(API 33)
            Debug.D("Not need request firebase push permission while less than android 13.");
            Utils.notifySdkFinish(2000, "", null, listener);
            return true;

        } else if(getNotificationRequestStatus()) {
            Debug.D("already request permission POST_NOTIFICATIONS");
            Utils.notifySdkFinish(2000, "", null, listener);
            return true;

        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Debug.D("Not need request firebase push permission while POST_NOTIFICATIONS granted.");
            Utils.notifySdkFinish(2000, "Already grand permission.", null, listener);
            return true;

        } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            Debug.D("Show custom request firebase push permission ui.");
            // Reuses an existing dialog but sets every listener and button again, so the callbacks
            // report to the newest listener and activity.
            mPermissionAlertDialog = mPermissionAlertDialog != null ? mPermissionAlertDialog : new AlertDialog.Builder(activity).create();
            // Not cancelable, so the buttons are the normal way out; each one records the request
            // and dismisses the dialog.
            mPermissionAlertDialog.setCancelable(false);
            mPermissionAlertDialog.setTitle(R.string.tgs_str_request_permission);
            mPermissionAlertDialog.setOnCancelListener(dialog -> {
                Utils.notifySdkFinish(2003, "Canceled allow permission.", null, listener);
                boolean isCancelDialog = dialog != null && dialog == mPermissionAlertDialog;
                if (isCancelDialog) {
                    mPermissionAlertDialog = null;
                }
                Debug.D("Canceled allow permission dialog.isCurrent=" + isCancelDialog);
            });
            // Dismiss runs after either button, so the caller's listener hears 2001 twice per
            // button press: once from the button and once from here.
            mPermissionAlertDialog.setOnDismissListener(dialog -> {
                Utils.notifySdkFinish(2001, "", null, listener);
                boolean isDismissDialog = dialog != null && dialog == mPermissionAlertDialog;
                if (isDismissDialog) {
                    mPermissionAlertDialog = null;
                }
                Debug.D("Dismiss allow permission dialog.isCurrent=" + isDismissDialog);
            });
            mPermissionAlertDialog.setMessage(activity.getString(R.string.tgs_str_push_permission_request_msg, activity.getTitle()));
            // Records the request and starts the system prompt; its answer goes to the activity's
            // onRequestPermissionsResult, not to the listener, which has already heard 2001.
            mPermissionAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.tgs_str_sure), (dialog, which) -> {
                saveNotificationRequestStatus();
                Utils.notifySdkFinish(2001, "", null, listener);
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1000);
                dialog.dismiss();
            });
            mPermissionAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.tgs_str_cancel), (dialog, which) -> {
                saveNotificationRequestStatus();
                Utils.notifySdkFinish(2001, "", null, listener);
                dialog.dismiss();
            });
            // Keeps a reused dialog that is already on screen from being shown again.
            if (!mPermissionAlertDialog.isShowing()) {
                mPermissionAlertDialog.show();
            }
            return true;

        } else if(activity instanceof AppCompatActivity) {
            Debug.D("Request firebase push permission while activity is compat activity");
            // The request is recorded before launching, so the next call takes the
            // already-requested branch whatever the answer.
            saveNotificationRequestStatus();
            // Registered through the activity's registry under a key, which works at any point of
            // its lifecycle; registerForActivityResult only works before the activity starts.
            ((AppCompatActivity) activity).getActivityResultRegistry().register("tgs.firebase.push.permission", new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The user's choice arrives later through the registry callback and maps to 2000
                // for granted or 2001 for denied.
                if (isGranted) {
                    Utils.notifySdkFinish(2000, "Grand permission.", null, listener);
                } else {
                    Utils.notifySdkFinish(2001, "Deny grand permission.", null, listener);
                }
            }).launch(Manifest.permission.POST_NOTIFICATIONS);
            return true;

        } else {
            Debug.D("Directly request firebase push permission.");
            // On a plain Activity the answer is not observed here, so 2000 is reported as soon as
            // the prompt is requested.
            saveNotificationRequestStatus();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1100);
            Utils.notifySdkFinish(2000, "Directly request firebase push permission.", null, listener);
            return true;
        }
    }

    /**
     * Returns true for any non-empty token, whether or not a token update listener is registered;
     * null or empty tokens are neither forwarded nor counted.
     */
    private boolean notifyTokenReceived(String instanceToken) {
        boolean result = false;
        if (instanceToken != null && instanceToken.length() > 0) {
            if (mTokenUpdate != null) {
                mTokenUpdate.onSdkChanged(instanceToken);
            }
            result = true;
        }
        return result;
    }

    /**
     * Forwards the notification body of a received message to the message listener.
     *
     * @param remoteMessage contain the full details of the message.
     * @return boolean result.
     */
    public boolean notifyMessageReceived(RemoteMessage remoteMessage) {
        // Read once into a local so the null check and the call use the same listener even if
        // another thread replaces the field.
        OnSDKChange listener = mOnMessageReceive;
        Debug.D("Received firebase message." + listener);

        if (remoteMessage != null && listener != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String bodyMessage = notification != null ? notification.getBody() : null;
            listener.onSdkChanged(bodyMessage != null ? bodyMessage : "");
        }
        // Returns false on every path, whether or not the body was forwarded.
        return false;
    }

    /**
     * Reads the whole asset as text and parses it with Json.json, returning null when the asset is
     * missing, unreadable or not valid JSON. Lines are joined without separators, which keeps JSON
     * valid because raw line breaks may only appear as whitespace outside strings.
     */
    private JSONObject readAssetJson(AssetManager assets, String path) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        JSONObject jsonObject = null;
        String jsonText = null;
        try {
            if (assets == null || path == null || path.length() <= 0) {
                return null;
            }

            // AssetManager.open throws for a missing asset, which lands in the catch block and
            // also returns null.
            if ((inputStream = assets.open(path)) == null) {
                Debug.D("Fail read firebase push assert json while open stream invalid.name=" + path);
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            jsonText = builder.toString();
            if ((jsonObject = Json.json(jsonText)) == null) {
                Debug.D("Fail read firebase push assert json while text invalid.name=" + path + " json=" + (jsonText != null ? jsonText.length() : -1));
            }
        } catch (Exception e) {
            Debug.D("Fail read firebase push assert json.name=" + path + " e=" + e);
            e.printStackTrace();
            jsonObject = null;
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and asset stream it
            // wraps.
            Utils.closeSafe(reader);
        }
        return jsonObject;
    }

    /**
     * commit writes synchronously, so getNotificationRequestStatus sees the flag on the very next
     * requestPermission call.
     */
    private void saveNotificationRequestStatus(){
        SharedPreferences sp = mActivity.getSharedPreferences(spName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(spKey,true);
        editor.commit();
        Debug.D("saveNotificationRequestStatus.");
    }

    /**
     * Gives false when nothing has been recorded yet.
     */
    private boolean getNotificationRequestStatus(){
        SharedPreferences sp = mActivity.getSharedPreferences(spName,Context.MODE_PRIVATE);
        boolean result = sp.getBoolean(spKey, false);
        Debug.D("getNotificationRequestStatus:"+result);
        return result;
    }

    /**
     * Hands out the shared instance; the private constructor means no other instance can be made.
     */
    public static FirebasePush getInstance() {
        return mFirebasePush;
    }

}
