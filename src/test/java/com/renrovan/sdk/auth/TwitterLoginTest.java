package com.renrovan.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.renrovan.sdk.auth.twitter.TGSTwitterLoginListener;
import com.renrovan.sdk.auth.twitter.TGSTwitterLoginManager;
import com.unity3d.player.UnityPlayerActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
    private final List<String> calls = new ArrayList<>();
    private final TGSTwitterLoginListener listener = new TGSTwitterLoginListener() {
        @Override
        public void onInitResult(boolean ok, String msg, String data) {
            calls.add("init " + ok + " " + msg);
        }

        @Override
        public void onLoginResult(boolean ok, String msg, String data) {
            calls.add("login " + ok + " " + msg + " " + data);
        }
    };

    @Test
    public void loginOpensTwitterAndErrorRedirectReportsFailure() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The device's browser
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[] {new Signature("0a")};
        shadowOf(game.getPackageManager()).installPackage(browser);
        ComponentName browserActivity = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);

        TGSTwitterLoginManager.Initialize(game, "cid-7", "tgs://cb", "secret", listener);
        TGSTwitterLoginManager.Login();

        Intent manage = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthorizationManagementActivity.class.getName(), manage.getComponent().getClassName());
        ActivityController<AuthorizationManagementActivity> mc =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, manage).setup();
        Intent toBrowser = shadowOf(mc.get()).getNextStartedActivity();
        Uri authorize = toBrowser.getData();
        assertEquals("com.example.browser", toBrowser.getPackage());
        assertEquals("https://twitter.com/i/oauth2/authorize", authorize.buildUpon().clearQuery().build().toString());
        assertEquals("cid-7", authorize.getQueryParameter("client_id"));
        assertEquals("tgs://cb", authorize.getQueryParameter("redirect_uri"));

        // The browser comes back with an error
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("tgs://cb?error=access_denied&error_description=denied"));
        ActivityController<TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity> rc = Robolectric.buildActivity(
                TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, redirect).create();
        mc.pause().newIntent(shadowOf(rc.get()).getNextStartedActivity()).resume();
        Intent result = shadowOf(mc.get()).getNextStartedActivity();
        Robolectric.buildActivity(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, result).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init true success, login false Twitter Login Failed.error is:denied ]", calls.toString());
    }
}
