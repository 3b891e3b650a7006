/*
 * Exercises the ad-consent dialogs opened by TgsADPermissionsManager.show: the first dialog with
 * its privacy link and its Accept and Manage buttons, then the manage dialog's Save and Reject.
 * The listener gets one comma-joined string of granted consent types, which is collected in got.
 * show and click idle the main looper so that posted dialog work and callbacks finish before the
 * checks run. Back presses show that both dialogs can be left only through their buttons.
 */
package com.renrovan.sdk.permissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renrovan.sdk.android.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TgsADPermissionsManagerTest {

    private final List<String> got = new ArrayList<>();

    /**
     * Returns the most recently shown dialog, which is the one this call just opened.
     */
    private Dialog show(Activity activity) {
        TgsADPermissionsManager.show(activity, got::add);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptGrantsAllAndPrivacyTextIsALink() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Dialog d = show(activity);
        assertTrue(d.isShowing());

        TextView desc = d.findViewById(R.id.ad_permissions_des_text_view);
        Spanned text = (Spanned) desc.getText();
        String privacy = activity.getString(R.string.tgs_ad_permission_privacy);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The description must hold exactly one clickable span, and it must cover exactly the
        // privacy string.
        assertEquals(1, spans.length);
        assertEquals(privacy, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/privacy_policy/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        spans[0].onClick(desc);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        d.onBackPressed();
        // Back does not dismiss the consent dialog.
        assertTrue(d.isShowing());

        click(d, R.id.buttonAccept);
        assertFalse(d.isShowing());
        // Accept grants all four types, in this fixed order.
        assertEquals(List.of("ad_storage,analytics_storage,ad_user_data,ad_personalization_signals"), got);
    }

    // A short screen makes the manage dialog shrink its rows, which needs LinearLayout parents.
    @Test
    @Config(qualifiers = "h360dp")
    public void manageSavesChosenSwitchesOrRejects() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Dialog first = show(activity);
        click(first, R.id.buttonManage);
        Dialog manage = ShadowDialog.getLatestDialog();
        // Manage replaces the first dialog with a second one and reports nothing yet.
        assertNotSame(first, manage);
        assertFalse(first.isShowing());
        assertTrue(got.isEmpty());

        LinearLayout row = manage.findViewById(R.id.ad_manage_user_data_view);
        float density = activity.getResources().getDisplayMetrics().density;
        // Row height is scaled to the short screen as 50 dp times 330/400, in pixels; at density
        // 1.0 that is (int) 41.25 = 41.
        assertEquals((int) (50f * (330f / 400f) * density), row.getLayoutParams().height);

        ((Switch) manage.findViewById(R.id.AnalyticsStorageSwitch)).setChecked(false);
        ((Switch) manage.findViewById(R.id.ADUserDataSwitch)).setChecked(true);
        ((Switch) manage.findViewById(R.id.ADPersonalizationSwitch)).setChecked(true);
        manage.onBackPressed();
        // Back does not dismiss the manage dialog either.
        assertTrue(manage.isShowing());
        click(manage, R.id.buttonSave);
        assertFalse(manage.isShowing());
        // ad_storage is always sent, while the other types follow their switches, so turning
        // analytics off drops only analytics_storage.
        assertEquals(List.of("ad_storage,ad_user_data,ad_personalization_signals"), got);

        got.clear();
        click(show(activity), R.id.buttonManage);
        manage = ShadowDialog.getLatestDialog();
        ((Switch) manage.findViewById(R.id.AnalyticsStorageSwitch)).setChecked(true);
        click(manage, R.id.buttonReject);
        // Reject ignores the analytics switch that was just turned on and sends only ad_storage.
        assertEquals(List.of("ad_storage"), got);
    }
}
