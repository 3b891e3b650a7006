/*
 * Checks PermissionUtil.requestPermission against UnityPlayer's current activity. Nothing happens
 * when the permission is already held or no activity is set. The system is asked at once when no
 * rationale is due. Otherwise a rationale dialog comes first, and only its confirm button asks.
 * Dialog texts come from the SDK by default or from a RevisionableProvider, and rationale() forces
 * the rationale case and returns the dialog after checking that nothing has been requested yet.
 */
package com.renrovan.sdk.utils;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private Activity activity;

    @Before
    public void setUp() {
        // PermissionUtil works on UnityPlayer.currentActivity, which the built UnityPlayerActivity
        // becomes.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The title is set so the default message, which starts with the game's title, can be
        // checked.
        activity.setTitle("Game");
    }

    private AlertDialog rationale(PermissionUtil.RationaleProvider provider) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionUtil.requestPermission(CAMERA, provider);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // No system request is made before the user confirms.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        return d;
    }

    @Test
    public void rationaleDialogWithSdkTextsRequestsOnConfirm() {
        AlertDialog d = rationale(null);
        assertEquals("Permission needed", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Game needs this permission"));
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Confirming is what finally asks the system for the permission.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recreatedActivityGetsItsOwnRationaleDialog() {
        AlertDialog first = rationale(null);
        // The game's activity is created anew while the dialog shows.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AlertDialog second = rationale(null);
        assertNotSame(first, second);
        // The second dialog belongs to the new activity, so the dialog tied to the old one is not
        // reused.
        assertSame(activity, second.getOwnerActivity());

        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permission is asked of the new activity.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void revisionableTextsAreShownAndCancelRequestsNothing() {
        // A RevisionableProvider replaces the title, message and confirm text.
        AlertDialog d = rationale(new PermissionUtil.RevisionableProvider() {
            public String getTitle() { return "T"; }
            public String getMessage() { return "M"; }
            public String getConfirmText() { return "Go"; }
        });
        assertEquals("T", shadowOf(d).getTitle().toString());
        assertEquals("M", shadowOf(d).getMessage().toString());
        assertEquals("Go", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Cancelling, unlike confirming, asks for nothing.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantedOrNoActivityDoNothingElseRequestAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The permission is already granted, so nothing is requested and no dialog is shown.
        PermissionUtil.requestPermission(CAMERA, null);
        UnityPlayer.currentActivity = null;
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        // With no current activity the call does nothing, even though the permission is now
        // denied.
        PermissionUtil.requestPermission(CAMERA, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        UnityPlayer.currentActivity = activity;
        // With an activity and no rationale due, the request goes straight to the system with no
        // dialog.
        PermissionUtil.requestPermission(CAMERA, null);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
