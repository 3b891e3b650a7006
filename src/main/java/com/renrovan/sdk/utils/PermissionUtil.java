/*
 * Requests one runtime permission on the activity that UnityPlayer reports as current, showing a
 * rationale first when the system says one should be shown. requestPermission picks the path:
 * nothing if the permission is already granted, a RationaleProvider whose confirm callback issues
 * the request, or a direct request. RevisionableRationaleProvider turns a provider's title,
 * message and confirm text into a reusable AlertDialog. DefaultRationaleProvider fills those texts
 * from string resources.
 */
package com.renrovan.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.renrovan.sdk.android.R;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.unity.UnityPlayer;

public class PermissionUtil {
    private static final String TAG = "Unity->PermissionUtil";

    /**
     * Created lazily on the first rationale shown without a caller-supplied provider, then kept
     * for the process, so its cached dialog can be reused across requests.
     */
    private static DefaultRationaleProvider defaultRationaleProvider;

    /**
     * Passed with every request; the outcome reaches the activity's permission-result callback
     * under this code, so handlers there must check for it.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSION = 2330;

    /**
     * Returns before any result is known, because the user's answer arrives asynchronously. A null
     * rationaleProvider falls back to the shared default. A cancelled rationale only logs, so no
     * request is made in that case.
     */
    public static void requestPermission(String permission, RationaleProvider rationaleProvider) {
        Debug.D(TAG, "android requestPermission permissions start:" + permission);

        Activity activity = UnityPlayer.getCurrentActivity();
        if (null == activity) {
            Debug.D(TAG, "Fail request permission while activity is invalid.");
            return;
        }

        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, permission)) {
            Debug.D(TAG, "Not need request permission while permission granted.");
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Debug.D(TAG, "Show custom request permission ui.");
            RationaleProvider provider = rationaleProvider;
            if (null == provider) {
                if (null == defaultRationaleProvider) {
                    defaultRationaleProvider = new DefaultRationaleProvider();
                }
                provider = defaultRationaleProvider;
            } else if (provider instanceof RevisionableProvider) {
                // Wrap the provider so its texts are shown by the standard rationale dialog.
                RevisionableProvider revisionableProvider = (RevisionableProvider) provider;
                // Needed because the RevisionableProvider default showRationale is empty; without
                // this wrapper, a provider that supplies only texts would show nothing and never
                // request the permission.
                provider = new RevisionableRationaleProvider() {
                    @Override
                    public String getTitle() {
                        return revisionableProvider.getTitle();
                    }

                    @Override
                    public String getMessage() {
                        return revisionableProvider.getMessage();
                    }

                    @Override
                    public String getConfirmText() {
                        return revisionableProvider.getConfirmText();
                    }
                };
            }
            // The confirm callback runs later, on the dialog click, and requests on the activity
            // captured above, not on whatever activity is current by then.
            provider.showRationale(() -> {
                Debug.D(TAG, "Request permission after confirm.");
                activity.requestPermissions(new String[]{permission}, REQUEST_CODE_REQUEST_PERMISSION);
            }, () -> Debug.D(TAG, "Cancel request permission."));
        } else {
            Debug.D(TAG, "Directly request permission.");
            // Reached both on a first request and after the user chose not to be asked again; in
            // the latter case the system may deny without showing any UI.
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE_REQUEST_PERMISSION);
        }

        Debug.D(TAG, "android requestPermission permissions end.");
    }

    /**
     * Lets a caller supply only texts: the default showRationale does nothing, and
     * requestPermission wraps such providers so that RevisionableRationaleProvider builds the
     * dialog from these getters.
     */
    public interface RevisionableProvider extends RationaleProvider{

        @Override
        default void showRationale(Runnable onConfirm, Runnable onCancel){}

        String getTitle();

        String getMessage();

        String getConfirmText();
    }

    /**
     * Implementations decide how to explain the request. Calling onConfirm issues the permission
     * request, calling onCancel only logs, and calling neither leaves the permission unrequested.
     */
    public interface RationaleProvider {

        void showRationale(Runnable onConfirm, Runnable onCancel);
    }

    /**
     * Each getter reads the current activity at call time and returns an empty string when there
     * is none. The message passes the activity's title into the resource text as a format
     * argument.
     */
    public static class DefaultRationaleProvider extends RevisionableRationaleProvider {

        @Override
        public String getTitle() {
            Activity activity = UnityPlayer.getCurrentActivity();
            if (null == activity) {
                Debug.D(TAG, "showRationale activity is null.");
                return "";
            }
            return activity.getString(R.string.tgs_str_request_permission);
        }

        @Override
        public String getMessage() {
            Activity activity = UnityPlayer.getCurrentActivity();
            if (null == activity) {
                Debug.D(TAG, "showRationale activity is null.");
                return "";
            }
            return activity.getString(R.string.tgs_str_push_permission_request_msg, activity.getTitle());
        }

        @Override
        public String getConfirmText() {
            Activity activity = UnityPlayer.getCurrentActivity();
            if (null == activity) {
                Debug.D(TAG, "showRationale activity is null.");
                return "";
            }
            return activity.getString(R.string.tgs_str_sure);
        }
    }

    /**
     * Keeps one AlertDialog per provider instance and reuses it on the same activity until the
     * dialog is confirmed or cancelled.
     */
    public abstract static class RevisionableRationaleProvider implements RationaleProvider,RevisionableProvider {

        @Override
        public void showRationale(Runnable onConfirm, Runnable onCancel) {
            Activity activity = UnityPlayer.getCurrentActivity();
            if (null == activity) {
                Debug.D(TAG, "showRationale activity is null.");
                return;
            }

            // On reuse, the title, message, button and cancel listener are replaced, so the
            // callbacks from the latest call win. A dialog is reused only on the activity it was
            // created with; a recreated activity gets a new one.
            AlertDialog alertDialog = mPermissionAlertDialog;
            if (null == alertDialog || alertDialog.getOwnerActivity() != activity) {
                // setCancelable(true) lets a back press cancel the dialog, which reaches the
                // cancel listener set below.
                alertDialog = mPermissionAlertDialog = new AlertDialog.Builder(activity).setCancelable(true).create();
                alertDialog.setOwnerActivity(activity);
            }

            alertDialog.setTitle(getTitle());
            alertDialog.setMessage(getMessage());

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getConfirmText(), (dialog, which) -> {
                // The identity check stops a click on an older, replaced dialog from clearing the
                // newer cached one. A button click dismisses the dialog rather than cancelling it,
                // so the cancel listener does not also fire.
                boolean isCurrent = (null != dialog && dialog == mPermissionAlertDialog);
                if (isCurrent) {
                    mPermissionAlertDialog = null;
                }
                Debug.D(TAG, "Confirm allow permission dialog");
                onConfirm.run();
            });

            alertDialog.setOnCancelListener(dialog -> {
                boolean isCurrent = (null != dialog && dialog == mPermissionAlertDialog);
                if (isCurrent) {
                    mPermissionAlertDialog = null;
                }
                Debug.D(TAG, "Cancel allow permission dialog.isCurrent=" + isCurrent);
                onCancel.run();
            });

            // When a reused dialog is already visible, only its texts and listeners are refreshed
            // above, and show is not called again.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }

        /**
         * Holds the dialog from the latest showRationale call on this instance. It is cleared when
         * that dialog is confirmed or cancelled, so the next call builds a fresh one.
         */
        private AlertDialog mPermissionAlertDialog;
    }
}
